import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.Config;
import app.lookup.Renderable;

public final class Level implements Renderable {
    // init level lists
    public final void init() {
        state = 0;
        actors = new Vector();  // level actors list
        pendingActors = new Vector();  // pending actors list
        removedActors = new Vector();
    }

    // gamelevel reset proc
    public final void reset() {
        int index;

        // clear spawn data
        if (spawned != null)
            for (index = spawned.length - 1; index >= 0; --index)
                spawned[index] = 0;

        // clear actors
        MenuButton actor;
        if (actors != null) {
            // Each actor's views are released before the list is cleared, in all three lists, so a
            // reset leaves no actor holding images.
            for (index = actors.size() - 1; index >= 0; --index) {
                actor = (MenuButton) actors.elementAt(index);
                if (actor != null) actor.releaseViews();
            }
            actors.removeAllElements();
        }

        // clear pending actors
        if (pendingActors != null) {
            for (index = pendingActors.size() - 1; index >= 0; --index) {
                actor = (MenuButton) pendingActors.elementAt(index);
                if (actor != null) actor.releaseViews();
            }
            pendingActors.removeAllElements();
        }

        // remove actors
        if (removedActors != null) {
            for (index = removedActors.size() - 1; index >= 0; --index) {
                actor = (MenuButton) removedActors.elementAt(index);
                if (actor != null) actor.releaseViews();
            }
            removedActors.removeAllElements();
        }

        // update level state
        state = 0;
    }

    // level memory release
    public final void dispose() {
        int index;

        // reset actors and objects
        reset();

        // RELEASE: actors
        if (actors != null) {
            actors.removeAllElements();
            actors = null;
        }

        // RELEASE: pending actors
        if (pendingActors != null) {
            pendingActors.removeAllElements();
            pendingActors = null;
        }

        // RELEASE: removed actors
        if (removedActors != null) {
            removedActors.removeAllElements();
            removedActors = null;
        }

        // RELEASE: tile sprite
        if (tileSet != null) {
            // The image reference is cleared before the tileset is dropped.
            tileSet.image = null;
            tileSet = null;
        }

        // RELEASE: focus sprite
        if (focusSprite != null) {
            focusSprite.release();
            focusSprite = null;
        }

        // clear level data
        tileMap = null;
        spawnSprite = null;
        spawned = null;
        spawnX = null;
        spawnY = null;
        spriteWidths = null;
        spriteLiftOffsets = null;
        spriteModes = null;
        spriteFlags = null;
        spriteTypes = null;
        layerData = null;
        variables = null;

        // RELEASE: tile data
        if (tileData != null) {
            for (index = tileData.length - 1; index >= 0; --index)
                if (tileData[index] != null) tileData[index] = null;
            tileData = null;
        }

        // RELEASE: sprite params
        if (spriteParams != null) {
            for (index = spriteParams.length - 1; index >= 0; --index)
                if (spriteParams[index] != null) spriteParams[index] = null;
            spriteParams = null;
        }

        // RELEASE: sprites
        if (spriteImages != null) {
            for (index = spriteImages.length - 1; index >= 0; --index) {
                // Every slot must be non-null here. Slots that are null would throw.
                spriteImages[index].release();
                spriteImages[index] = null;
            }
            spriteImages = null;
        }
    }

    // add pending actor to list
    public final void queueActor(MenuButton actor) {
        // Duplicates are ignored, so queueing an actor that is already active or pending has no
        // effect.
        if (!actors.contains(actor) && !pendingActors.contains(actor))
            pendingActors.addElement(actor);
    }

    // add actor to remove list
    private void markForRemoval(MenuButton actor) {
        if (!removedActors.contains(actor))
            removedActors.addElement(actor);
    }

    // update level actors
    public final void updateActors(int deltaMs, int scrollX, int scrollY) {
        int p, i;
        MenuButton actor, spawn;

        // SPAWN ACTORS
        for (p = 0, spawn = null, i = spawnSprite == null ? 0 : spawnSprite.length; p < i; p++) {
            // skip spawned
            if (spawned[p] != 0) continue;

            // position available
            if (scrollY >= spawnY[p] - Screen.height -
                    (spriteImages[spawnSprite[p]].getHeight() >> 1) -
                    spriteLiftOffsets[spawnSprite[p]]) {
                // mark as spawned
                spawned[p] = 1;

                // create actor
                spawn = new MenuButton(spriteImages[spawnSprite[p]],
                        spriteTypes[spawnSprite[p]]);
                spawn.index = p;

                // set position
                spawn.view.x = spawnX[p];
                spawn.view.y = spawnY[p];
                spawn.type = spriteTypes[spawnSprite[p]];
                spawn.view.playSequence(0, 0);

                // params mode
                byte flags = spriteModes[spawnSprite[p]];

                if (flags != 0)
                  switch (flags) {
                    case 1:
                        spawn.kind = spriteParams[spawnSprite[p]][0];
                    break;
                    case 2:
                        // activatable
                        spawn.kind = spriteParams[spawnSprite[p]][0];
                        spawn.peckable = true;
                    break;
                    case 3:
                        // set config
                        spawn.subKind = spriteParams[spawnSprite[p]][0];
                        spawn.startSequence = spriteParams[spawnSprite[p]][1];
                        spawn.posY = spriteParams[spawnSprite[p]][2];
                        spawn.alignX = spriteParams[spawnSprite[p]][3];
                        // set start sequence
                        spawn.view.playSequence(spawn.startSequence, 0);
                    break;
                  }

                // params A, B, C, D, E, F
                if (flags == 1 || flags == 2) {
                    // params: actor
                    spawn.harmful = spriteParams[spawnSprite[p]][2] == 1;
                    spawn.stuns = spriteParams[spawnSprite[p]][3] == 1;
                    spawn.dizzies = spriteParams[spawnSprite[p]][4] == 1;
                    // set anchor mode
                    if (spawn.type == 0) {
                        // The anchor mode is read only when the params hold a sixth byte. Shorter
                        // param arrays leave the default.
                        if (spriteParams[spawnSprite[p]].length >= 6)
                            spawn.anchorMode = spriteParams[spawnSprite[p]][5];
                    }
                }

                // actor type
                if (spawn.type == 18) {
                    // event code
                    spawn.closeSequence = spriteParams[spawnSprite[p]][6];
                    // animate sequence
                    spawn.view.playSequence(spriteParams[spawnSprite[p]][5], 0);
                } else if (spawn.type == 20) {
                    SoundManager.playSfx(10);
                    Game.addPoints(6);
                    byte dir = spriteParams[spawnSprite[p]][1];
                    spawn.alignY = spriteParams[spawnSprite[p]][5];
                    // spawn direction
                    if (dir == 2) {
                        // A direction of 2 faces the actor toward the hero at spawn time: 0 when
                        // the hero is to the left, 1 otherwise.
                        if (Game.hero.bodySprite.x < spawn.view.x)
                            spawn.direction = 0;
                        else
                            spawn.direction = 1;
                    } else {
                        spawn.direction = dir;
                    }
                } else if (spawn.type == 8) {
                    // move direction
                    spawn.direction = spriteParams[spawnSprite[p]][0];
                    if (spawn.direction == 2) {
                        // A stored direction of 2 means "pick one". The random value replaces it.
                        spawn.direction = Game.nextRandom(1);
                    }
                } else if (spawn.type == 19) {
                    // spawn direction
                    spawn.direction = spriteParams[spawnSprite[p]][0];
                    if (spawn.direction == 1)
                        spawn.view.playSequence(1, 0);
                    else
                        spawn.view.playSequence(0, 0);
                    spawn.view.update(100);
                } else if (spawn.type == 15) {
                    // Four stages form one level, so stages 4 to 7 give level 1.
                    int currentLevel = Game.stage / 4;
                    if (currentLevel == 1) spawn.closeSequence = spriteParams[spawnSprite[p]][5];
                    spawn.view.playSequence(0, 0);
                    spawn.layer = 58;
                } else if (spawn.type == 16) {
                    spawn.view.playSequence(spriteParams[spawnSprite[p]][5], 0);
                    spawn.layer = 105;
                } else if (spawn.type == 66) {
                    SoundManager.playSfx(9);
                    Game.addPoints(6);
                    spawn.direction = spriteParams[spawnSprite[p]][0];
                    spawn.alignY = spriteParams[spawnSprite[p]][1];
                    // spawn direction
                    if (spawn.direction == 1)
                        spawn.view.playSequence(1, 0);  // right
                    else if (spawn.direction == 0)
                        spawn.view.playSequence(4, 0);  // left
                    spawn.layer = 120;
                } else if (spawn.type == 42) {
                    spawn.pushTime = (spriteParams[spawnSprite[p]][5] * 3);
                    spawn.restTime = (spriteParams[spawnSprite[p]][6] * 9);
                } else if (spawn.type == 7) {
                    Game.addPoints(6);
                } else if (spawn.type == 22) {
                    int currentLevel = Game.stage / 4;
                    if (currentLevel == 3) {
                        SoundManager.playSfx(12);
                    } else {
                        SoundManager.playSfx(11);
                    }
                    Game.addPoints(6);
                    spawn.layer = 120;
                } else if (spawn.type == 55) {
                    spawn.view.playSequence(spriteParams[spawnSprite[p]][0], 1);
                    spawn.view.update(100);
                    spawn.layer = 120;
                } else if (spawn.type == 98) {
                    focusSprite = spawn.view;
                    focusSprite.playSequence(1, 0);
                    spawn.layer = 90;
                    state = 1;
                } else if (spawn.type == 105) {
                    spawn.layer = 120;
                }
                // add pending actor to list
                queueActor(spawn);
            }
        }

        // REMOVE ACTORS
        for (i = 0, p = removedActors.size(); i < p; i++) {
            actor = (MenuButton) removedActors.elementAt(i);
            if (actor != null) {
              // release actor resources
              actor.releaseViews();
              // remove from actors list
              actors.removeElement(actor);
            }
        }
        // clear remove list
        removedActors.removeAllElements();

        // pending -> actors
        for (i = 0, p = pendingActors.size(); i < p; i++) {
            actor = (MenuButton) pendingActors.elementAt(i);
            if (actor != null) actors.addElement(actor);
        }

        // clear pending
        pendingActors.removeAllElements();

        // UPDATE ACTORS
        for (p = 0, i = actors.size(); p < i; ++p) {
            actor = (MenuButton) actors.elementAt(p);
            if (actor != null) {
                // update actor
                int dTime = deltaMs;

                if (actor.type == 22) {
                    // update movement & direction
                    if (actor.type == 22) {
                        // change dir
                        if (actor.bobRising) {
                            // The counter swings between -3 and 3 and reverses at each end. Added
                            // to y each frame, it gives the vertical bob.
                            actor.bobOffset--;
                            if (actor.bobOffset < -2)
                                actor.bobRising = false;
                        } else {
                            actor.bobOffset++;
                            if (actor.bobOffset > 2)
                                actor.bobRising = true;
                        }

                        // move actor
                        if (actor.state != 1) {
                            	// out of view
                                if (actor.view.y - Game.scrollY > 180) {
                                    // An actor far below the camera top is despawned once it is
                                    // near the left edge or beyond x 400.
                                    if (actor.view.x < actor.view.getWidth()) {
                                        actor.destroy();
                                    } else if (actor.view.x > 400) {
                                        actor.destroy();
                                    }
                                }
                            // set fly anim
                            if (actor.direction == 1) {
                                if (actor.view.sequence != 2)
                                    actor.view.playSequence(2, 0);
                            } else {
                                if (actor.view.sequence != 0)
                                    actor.view.playSequence(0, 0);
                            }

                            actor.view.x += actor.direction * 6;
                            actor.view.y += actor.bobOffset;  // bob vertically
                        }
                    }
                }

                // update level actor sprite
                actor.view.update(dTime);

                // actor specific
                if (actor.type == 8) {
                    if (actor.view.sequenceEnded) {
                        actor.view.playSequence(0, 0);
                        Game.onBonus();
                    }
                } else if (actor.type == 20) {
                    // While dying (state 1), the actor keeps running only to finish a projectile
                    // already in flight (shotPhase 2).
                    if (!(actor.state == 1 && actor.shotPhase != 2)) {
                        // shotPhase: 0 means aim and wait, 1 means the shoot animation
                        // is playing, and 2 means the projectile is in flight. A return to 0
                        // restarts the cycle.
                        if (actor.shotPhase == 0) {
                            // update direction
                            if (actor.view.sequence != 1 - actor.direction) {
                                if (actor.direction == 0)
                                    actor.view.playSequence(1, 0);
                                else if (actor.direction == 1)
                                    actor.view.playSequence(0, 0);
                            }
                            // attack ticker
                            actor.timer += dTime;
                            if (actor.timer > 20) {
                                actor.timer = 0;
                                // shoot anim
                                if (actor.direction == 0)
                                    actor.view.playSequence(3, 1);
                                else if (actor.direction == 1)
                                    actor.view.playSequence(2, 1);
                                actor.shotPhase = 1;
                            }
                        } else if (actor.shotPhase == 1) {
                            // spawn projectile
                            if (actor.view.frame == 3) {
                                // reset flag
                                actor.projectileHit = 0;
                                // set views
                                actor.childView.setVisible(true);
                                if (actor.direction == 0) {
                                    // left
                                    actor.childView.x = actor.view.x + actor.view.anchorX[1];  // x: shoot lft
                                    actor.childView.y = actor.view.y + actor.view.anchorY[1];  // y: shoot lft
                                } else if (actor.direction == 1) {
                                    // right
                                    actor.childView.x = actor.view.x + actor.view.anchorX[0];  // x: shoot rt
                                    actor.childView.y = actor.view.y + actor.view.anchorY[0];  // y: shoot rt
                                }
                                actor.shotPhase = 2;
                            }
                        } else if (actor.shotPhase == 2) {
                            if (actor.childView != null) {
                                // update projectile
                                actor.childView.update(dTime);
                                // update speed
                                if (actor.projectileSpeed < 16) actor.projectileSpeed += 2;
                                // update movement (right dir)
                                if (actor.direction == 1) {
                                    actor.childView.x += actor.projectileSpeed;
                                    if (actor.childView.x > Game.scrollX + Screen.width) {
                                        actor.childView.setVisible(false);
                                        actor.shotPhase = 0;
                                    }
                                } else if (actor.direction == 0) {
                                    // update movement (left dir)
                                    actor.childView.x -= actor.projectileSpeed;
                                    if (actor.childView.x < Game.scrollX) {
                                        actor.childView.setVisible(false);
                                        actor.shotPhase = 0;
                                    }
                                }
                            }
                        }
                    }
                } else if (actor.type == 66) {
                    if (actor.state != 1) {
                        if (actor.shotPhase == 0) {
                            // timer
                            actor.timer += dTime;
                            if (actor.timer > 250) {
                                actor.timer = 0;
                                // play start anim
                                if (actor.direction == 0)
                                    actor.view.playSequence(5, 1);
                                else if (actor.direction == 1)
                                    actor.view.playSequence(1, 1);
                                actor.shotPhase = 1;
                            }
                        } else if (actor.shotPhase == 1) {
                            if (actor.view.sequenceEnded) {
                                // back to idle anim
                                if (actor.direction == 0)
                                    actor.view.playSequence(4, 0);
                                else if (actor.direction == 1)
                                    actor.view.playSequence(0, 0);
                                // projectile director
                                actor.projectileSpeed = 10;
                                if (actor.direction == 1) {
                                    // right
                                    actor.childView.x = actor.view.x + actor.view.anchorX[0];  // x: shoot rt
                                    actor.childView.y = actor.view.y + actor.view.anchorY[0];  // y: shoot rt
                                } else if (actor.direction == 0) {
                                    // left
                                    actor.childView.x = actor.view.x + actor.view.anchorX[1];  // x: shoot lft
                                    actor.childView.y = actor.view.y + actor.view.anchorY[1];  // y: shoot lft
                                }
                                // play projectile anim
                                if (actor.direction == 1)
                                    actor.childView.playSequence(2, 0);  // projectile
                                else if (actor.direction == 0)
                                    actor.childView.playSequence(6, 0);  // projectile
                                // update view state
                                actor.childView.setVisible(true);
                                actor.shotPhase = 2;
                            }
                        } else if (actor.shotPhase == 2) {
                            // update projectile
                            actor.childView.update(dTime);
                            // Once projectileHit is 1, the projectile stops moving and is hidden after
                            // its current sequence ends.
                            if (actor.projectileHit == 1 && actor.childView.sequenceEnded) {
                                actor.childView.setVisible(false);
                                actor.shotPhase = 0;
                            }
                            // update projectile position
                            if (actor.projectileHit != 1) {
                                if (actor.projectileSpeed < 16) actor.projectileSpeed += 2;  // speed

                                // move projectile
                                if (actor.direction == 1) {
                                    // right dir
                                    actor.childView.x += actor.projectileSpeed;
                                    // clear projectile
                                    if (actor.childView.x > Game.scrollX + Screen.width) {
                                        actor.childView.setVisible(false);
                                        actor.shotPhase = 0;
                                    }
                                } else if (actor.direction == 0) {
                                    // left dir
                                    actor.childView.x -= actor.projectileSpeed;
                                    // clear projectile
                                    if (actor.childView.x < Game.scrollX) {
                                        actor.childView.setVisible(false);
                                        actor.shotPhase = 0;
                                    }
                                }
                            }
                        }
                    }
                } else if (actor.type == 42) {
                    // The actor alternates between two phases. Sequence 1 plays after restTime
                    // ms and sequence 0 after pushTime ms; these come from params 6×9 and 5×3 set
                    // at spawn.
                    if (actor.pushPhase == 0) {
                        // timer
                        actor.timer += dTime;
                        if (actor.timer >= actor.restTime) {
                            actor.view.playSequence(1, 0);
                            actor.timer = 0;
                            actor.pushPhase = 1;
                        }
                    } else if (actor.pushPhase == 1) {
                        // timer
                        actor.timer += dTime;
                        if (actor.timer >= actor.pushTime) {
                            actor.view.playSequence(0, 0);
                            actor.timer = 0;
                            actor.pushPhase = 0;
                        }
                    }
                } else if (actor.type == 105) {
                    if (actor.state == 0) {
                        // shared counter
                        ++MenuButton.spawnerTicks;
                        if (MenuButton.spawnerTicks > 10) {
                            if (!Game.bossFight) {
                                actor.state = 1;
                                Game.spawnBurst(actor.view.x, actor.view.y);
                            }
                        }
                    }
                }

                // mark for removal
                if (actor.state == 1) {
                    if (actor.view.sequenceEnded)
                        markForRemoval(actor);
                }

                // out of camera viewport
                if (actor.view.getBottom() < scrollY)
                    markForRemoval(actor);
            }
        }
    }


    // paint all level actors
    public final void paintActors(Graphics g, int scrollX, int scrollY, int minLayer, int maxLayer) {
        int index, actorsLength;
        MenuButton actor;
        // paint objects
        for (index = 0, actorsLength = actors.size(); index < actorsLength; ++index) {
            actor = (MenuButton) actors.elementAt(index);
            // actor in paint range
            if (actor != null && actor.layer >= minLayer && actor.layer <= maxLayer) {
                // paint main view
                actor.view.paint(g, scrollX, scrollY);

                // paint child view of shooting actors
                if (actor.type == 20 || actor.type == 66) {
                    // check actor child view
                    if (actor.childView != null) {
                        actor.childView.paint(g, scrollX, scrollY);
                    }
                }
            }
        }
    }

    // paint tile map
    public final void paintTiles(Graphics g, int x, int y) {
        if (tileSet == null) return;

        int w = Config.tileWidth;
        int h = Config.tileHeight;
        int wMax = (Screen.width / w) + 1;
        int hMax = (Screen.height / h) + 1;
        int xTile = x / w;
        int yTile = y / h;
        int xTilePixel = -(x % w);
        int yTilePixel = -(y % h);
        int yOffset, id;
        int xStart = xTile;

        // The loop runs hMax + 1 rows and wMax + 1 columns, one more than fits on screen, so a
        // partly scrolled edge tile is still drawn. Each row resets the column index and the pixel
        // offset.
        for (int row = 0; row <= hMax; row++, xTile = xStart, xTilePixel = -(x % w), yTilePixel += h) {
            if (yTile >= 0 && yTile < mapRows) {
                for (int col = 0, x1; col <= wMax; col++) {
                    if (xTile >= 0 && xTile < mapCols) {
                        x1 = yTile * mapCols + xTile;

                        // Only non-negative tile ids are drawn. Ids from 128 upward wrap to
                        // negative bytes and are skipped.
                        if ((id = tileMap[x1]) >= 0) {
                            // set clip
                            g.setClip(xTilePixel, yTilePixel, w, h);
                            // sprite position
                            int yP = id * w;
                            // This finds the tile's row and column in the tileset strip by
                            // repeated subtraction. With w = 16 and tileSet.width = 64, id 5 gives
                            // yP = 80, which becomes 16 after one pass, with yOffset = h: column
                            // offset 16, row 1.
                            for (yOffset = 0; yP >= tileSet.width; yOffset += h)
                                yP -= tileSet.width;

                            // draw
                            int xP = -yP;
                            yP = -yOffset;
                            tileSet.drawAt(g, xTilePixel + xP, yTilePixel + yP);
                        }
                        // next column
                        xTile += 1;
                        // The column index and pixel offset only advance inside the in-range
                        // branch. Columns left of the map therefore do not move xTile and do not
                        // shift the later tiles.
                        xTilePixel += w;
                    }
                }
            }
            // next row
            yTile += 1;
        }
    }

    // load level from resource path
    public final void load(String index, int flags) {
        try {
            // read level binary
            DataInputStream r = new DataInputStream(getClass().getResourceAsStream(index));

            // layer
            boolean hasLayer = r.readBoolean();
            if (hasLayer) {
                // layer width
                this.layerCols = r.read();
                // layer height
                this.layerRows = r.read();
                // read layer data
                this.layerData = new byte[this.layerCols * this.layerRows];
                r.readFully(layerData);
            }

            // geometry entries table
            // read geometry entries count
            int len = r.read();

            int x;
            // Four fixed entries are appended after the len entries read from the stream. With len
            // = 5, tileData has 9 rows and indexes 5..8 hold the appended entries.
            int len2 = len + 4; // + 4 default entries
            this.tileData = new byte[len2][];

            // read entry data
            for (int n = 0; n < len; n++) {
                x = r.read();
                tileData[n] = new byte[x];
                r.readFully(tileData[n]);
            }
            // append entries
            tileData[len] = ENTRY_FIRST;
            tileData[len + 1] = ENTRY_PAD_A;   // fill rest
            tileData[len + 2] = ENTRY_LAST;
            tileData[len + 3] = ENTRY_PAD_B;   // fill rest

            // level map: tiles
            // read map size
            mapCols = r.read();
            mapRows = r.read();
            pixelWidth = mapCols * Config.tileWidth;
            pixelHeight = mapRows * Config.tileHeight;

            // build map geometry
            this.tileMap = new byte[mapCols * mapRows];
            r.readFully(this.tileMap);
            for (int i = tileMap.length - 1; i >= 0; i--) {
                if (tileMap[i] == -1) {
                    // Bytes equal to -1 are remapped to len, the index of the first appended
                    // entry, so every map cell indexes into tileData.
                    tileMap[i] = (byte) len;
                }
            }

            // init variables table
            variables = new short[10];

            // read vertices & actors
            if (0 < r.read()) {
                // skip header int
                r.readInt();
                // read tile overrides count
                int initCount = r.readShort();
                // apply tile overrides
                for (int i = 0; i < initCount; i++) {
                    int varIndex = r.readShort();
                    byte varValue = r.readByte();
                    // Overrides write raw tile values after the -1 remapping, so an override of -1
                    // is stored unchanged.
                    tileMap[varIndex] = varValue;
                }

                // read sprite image count
                int imagesCount = r.read();

                // read sprite images
                Sprite2[] images = new Sprite2[imagesCount];
                // read sprites
                for (int s = 0; s < images.length; s++) {
                    // get sprite string definition
                    String newPath = r.readUTF();
                    images[s] = new Sprite2(newPath, true);
                }
                // finish sprite loading
                ResourceLoader.finish();
                // read sprite special unit definitions
                int actorsCount = r.read();
                // init sprites data
                spriteImages = new Sprite2[actorsCount];        // level sprite images
                spriteTypes = new byte[actorsCount];         // level sprite types
                spriteParams = new byte[actorsCount][];       // level sprite params
                spriteFlags = new boolean[actorsCount];     // level sprite flags
                spriteModes = new byte[actorsCount];         // level sprite modes
                spriteWidths = new int[actorsCount];            // level sprite width
                spriteLiftOffsets = new int[actorsCount];    // level sprite y offset
                byte[] priorities = new byte[actorsCount];       // level sprite z index
                // read data
                for (int u = 0; u < actorsCount; u++) {
                    // read actor type
                    spriteTypes[u] = r.readByte();
                    // read image offset
                    int imagesIndex = r.read();
                    // add actor
                    spriteImages[u] = images[imagesIndex];
                    // read sprite order
                    priorities[u] = r.readByte();
                    // read sprite params length, minus fixed bytes
                    int paramsCount = r.read() - 4;
                    // read sprite flag
                    x = r.read();
                    spriteFlags[u] = x == 1;
                    // set modes
                    spriteModes[u] = r.readByte();
                    // define sprite width & padding
                    spriteWidths[u] = r.readByte();
                    spriteLiftOffsets[u] = r.readByte();
                    if (spriteWidths[u] <= 0) {
                        // add image width
                        spriteWidths[u] = 0 + spriteImages[u].getWidth();
                    } else {
                        // An explicit width is given, so the lift offset byte is scaled by 16.
                        // When no width is given, the image width is used and the lift offset
                        // stays unscaled.
                        spriteLiftOffsets[u] <<= 4;
                    }
                    // read sprite params array
                    if (paramsCount != 0) {
                        spriteParams[u] = new byte[paramsCount];
                        r.readFully(spriteParams[u]);
                    }
                }

                // read level spawn definitions
                short spawnCount = r.readShort();

                // init level spawn data
                spawnSprite = new byte[spawnCount];                        // default: spawn_sprite
                spawnX = new short[spawnCount];                          // default: spawn_x
                spawnY = new short[spawnCount];                          // default: spawn_y
                spawned = new byte[spawnCount];                         // spawn_used

                // read spawn definitions
                for (int j = 0; j < spawnCount; j++) {
                    // read sprite index
                    spawnSprite[j] = r.readByte();
                    // mark sprite visible
                    spriteImages[spawnSprite[j]].setVisible(true);
                    // read spawn position
                    spawnX[j] = r.readShort();
                    spawnY[j] = r.readShort();
                }

                // init level script
                // read events count
                short eventsCount = r.readShort();
                // run level script
                for (int v = 0; v < eventsCount; v++) {
                    // read event code
                    switch (x = r.read()) {
                        case 1:
                            // read variable id & value
                            x = r.read();
                            short variableValue = r.readShort();
                            // set variable value
                            variables[x] = variableValue;
                            break;
                        default:
                    }
                }
            }
            r.close();
        } catch (Exception e) {
        }
    }

    // get tile map width
    public final int getPixelWidth() {
        return pixelWidth;
    }

    // get tile map height
    public final int getPixelHeight() {
        return pixelHeight;
    }

    // get spawn position of the last actor of type 7
    public final int[] findSpawnPoint() {
        int[] xy = new int[2];
        // default location
        xy[0] = 0;
        xy[1] = 0;
        // find location
        for (int j = 0; j < spawnSprite.length; j++) {
            if (spriteTypes[spawnSprite[j]] == 7) {
                xy[0] = spawnX[j];
                xy[1] = spawnY[j];
            }
        }
        return xy;
    }

    // actors list
    public Vector actors;
    // pending actors and level actors to remove
    private Vector pendingActors, removedActors;
    // current level state
    public int state;
    // sprite to switch the state
    public Sprite2 focusSprite;
    // tile map sprite
    public Sprite tileSet;
    // level layer data
    private int layerCols, layerRows;
    private byte[] layerData;

    // level geometry
    public byte[][] tileData;
    public int mapCols;
    private int mapRows;
    private int pixelWidth, pixelHeight;
    public byte[] tileMap;
    public short[] variables;
    // level actors
    private Sprite2[] spriteImages;     // level actor sprite
    // actor size data
    private int[] spriteWidths;
    private int[] spriteLiftOffsets;
    // level actor sprite definition
    private byte[][] spriteParams;  // level actor params
    private byte[] spriteTypes;  // level actor types
    private byte[] spriteModes;  // level actor modes
    private boolean[] spriteFlags;  // level actor flags
    // actor spawn in level
    private short[] spawnX;             // level actor spawn x
    private short[] spawnY;             // level actor spawn y
    private byte[] spawnSprite;      // level actor spawn sprite
    private byte[] spawned;          // level actor spawn flag
    // level default entry (special)
    // NULL geometry (-1)
    private static final byte[] ENTRY_FIRST = {1, 0, 0, 0};
    // pad entries
    private static final byte[] ENTRY_PAD_A = ENTRY_FIRST;
    private static final byte[] ENTRY_PAD_B = ENTRY_FIRST;
    private static final byte[] ENTRY_LAST = {0, 0, 0, 1};

}
