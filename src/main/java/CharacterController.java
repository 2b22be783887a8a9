/*
 * Runs one game character of one of five kinds, chosen at construction, by picking animation
 * sequences on a main sprite and usually a partner sprite, moving them, and tracking health and
 * hit blinking. The constructor loads the sprites for the kind. The entry points setAction,
 * attack, jump and setGuardPose start sequences when events occur. update is called repeatedly
 * with a time step: it moves the character, runs the kind's state logic, spawns and moves
 * projectiles or a falling callout, and finally realigns the partner to the main sprite. The
 * partner's sequence number is built from a base in steps of four plus a health offset that
 * takeDamage derives. paint and paintProjectiles draw the sprites, and release drops them all.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.lookup.Renderable;

/**
 * Every public method branches on the kind field, so one instance behaves as exactly one kind for
 * its whole life.
 */
public final class CharacterController implements Renderable {
    /**
     * Kind codes the constructor accepts; any other value matches no case and leaves every sprite
     * null.
     */
    private static final int CHAR_KIND_HERO = 1;
    private static final int CHAR_KIND_FOX = 2;
    private static final int CHAR_KIND_HENRIETTA = 3;
    private static final int CHAR_KIND_WALLACE = 4;
    private static final int CHAR_KIND_BEE = 5;

    /**
     * Action codes for setAction; each kind maps them to its own sequence numbers, and codes a
     * kind does not handle are ignored.
     */
    private static final int ACTION_DEFAULT = 0;      // idle
    private static final int ACTION_MOVE = 1;         // moving
    private static final int ACTION_ATTACK = 2;       // attacking
    private static final int ACTION_JUMP = 3;         // jumping
    private static final int ACTION_JUMP_ATTACK = 4;  // jump attack
    private static final int ACTION_GUARD = 5;        // forward roll

    /**
     * Facing values for the Wallace kind, spaced by three so that facing plus attackPhase (0, 1 or
     * 2) is a sequence number; for example DIR_DOWN 6 in phase 1 plays sequence 7. directionIndex
     * maps them to anchor slots 0 to 5.
     */
    private static final int DIR_UP = 0;
    private static final int DIR_BACK = 3;
    private static final int DIR_DOWN = 6;
    private static final int DIR_FRONT = 9;
    private static final int DIR_FRONTUP = 12;
    private static final int DIR_BACKUP = 15;

    /**
     * Kind code fixed by the constructor; it selects the branch taken in every method.
     */
    public int kind = 0;
    /**
     * For the Wallace kind this is the patrol step 0 to 5 in update; for the Henrietta kind attack
     * sets it to 1 once the partner reaches sequence 26.
     */
    private int state = 0;
    /**
     * While true, update applies no velocity and skips the whole Wallace patrol, shooting and
     * aiming block.
     */
    public boolean stopped = true;

    public Sprite2 mainSprite = null;       // main sprite
    public Sprite2 partner = null;          // partner sprite
    public Sprite2 callout = null;          // attack callout
    /**
     * Parallel to projectileVelocities: element i there is an int[2] of x and y pixels per update
     * for sprite i here. Both are created only for the Wallace kind and stay null otherwise.
     */
    public Vector projectiles = null;       // projectile sprites
    public Vector projectileVelocities = null;      // projectile velocities
    /**
     * Selects the Henrietta sequence set: 0 uses sequences 9 to 13, 1 uses 14 to 18; other values
     * match no branch.
     */
    public int variant = 1;
    /**
     * bobCounter cycles 0 to 19 in update; bobDirection becomes -1 at 10 and +1 at 0, so the
     * Henrietta main sprite moves one pixel per update, ten steps up and then ten down.
     */
    private int bobCounter = 0;
    private int bobDirection = 0;

    /**
     * Reduced by takeDamage, which also recomputes frameOffset from it.
     */
    public int health = 100;

    /**
     * Computed as 3 - health * 3 / 100 with integer division: health 100 gives 0, 70 gives 1, 40
     * gives 2, 10 or 0 gives 3, and -50 gives 4.
     */
    private int frameOffset = 0;          // partner frame offset
    public int velX = 0;                    // horizontal speed
    public int velY = 0;                    // vertical speed
    private int bubbleDelay = 0;
    /**
     * Pixels the callout falls per update; set to 50 each time the callout is launched.
     */
    private int bubbleSpeed = 0;
    /**
     * Point that the Wallace aiming logic in update measures range and side against; set by the
     * caller.
     */
    public int targetX = 0;                 // target x
    public int targetY = 0;                 // target y

    /**
     * Edges of the Wallace patrol path; half of rightX - leftX is also the horizontal limit for
     * long-range aiming.
     */
    public int ceilY = 0;
    public int floorY = 0;
    public int leftX = 0;
    public int rightX = 0;

    /**
     * Set to 30 on damage that leaves health above zero and lowered by one per update. While it is
     * positive, paint skips every third value, the Wallace kind moves two pixels faster, and a
     * Wallace hit reaction is kept.
     */
    public int hitTime = 0;                 // blink time after a hit
    /**
     * Updates left before the Wallace kind may start another shot; it counts down only on updates
     * where a shot is wanted.
     */
    private int cooldown = 0;

    /**
     * 0 is idle, 1 is shooting and 2 is hit reaction; it is added to facing to form the sequence
     * number.
     */
    private int attackPhase = 0;            // Wallace only
    public int facing = 0;                  // Wallace only

    // rows: target side (0 = left, 1 = right)
    // columns: long range, mid range, short range
    private static int[][] frameTable = {
            {DIR_DOWN, DIR_UP, DIR_BACK},
            {DIR_BACKUP, DIR_FRONT, DIR_FRONTUP}};

    /**
     * Target side seen on the previous update; a change plays turn sequence 19 or 18 instead of
     * aiming.
     */
    private int lastSide = 0;
    /**
     * Raised by one per hit on the Wallace kind. Combo 0, 1 and 2 or more set patrol speed 5, 6
     * and 7 and shot cooldown 10, 8 and 2.
     */
    public int combo = 0;

    /**
     * The partner argument is passed to the Sprite2 constructor for the hero, fox and Wallace
     * kinds. The Henrietta kind builds its partner from its own main sprite, and the bee kind has
     * no partner, so partner-null branches apply to it.
     */
    public CharacterController(int kind, Sprite2 partner) {
        this.kind = kind;

        try {
            switch (kind) {
                case CHAR_KIND_HERO:
                    this.mainSprite = new Sprite2("10minnie_ranheta");
                    this.partner = new Sprite2(partner);
                    setAction(CharacterController.ACTION_DEFAULT);
                    this.partner.playSequence(0, 0);
                    setVisible(true);
                    break;

                case CHAR_KIND_FOX:
                    this.mainSprite = new Sprite2("09guard");
                    // The callout is built from the main sprite and starts hidden; update shows it
                    // when a main sequence ends.
                    this.callout = new Sprite2(this.mainSprite);
                    this.partner = new Sprite2(partner);
                    setAction(CharacterController.ACTION_DEFAULT);
                    this.partner.playSequence(0, 0);
                    this.callout.playSequence(6, 0);
                    setVisible(true);
                    this.callout.setVisible(false);
                    break;

                case CHAR_KIND_HENRIETTA:
                    this.mainSprite = new Sprite2("00dooley");
                    // The Henrietta partner starts at sequence 19, and attack advances it one
                    // sequence per hit up to 26.
                    this.partner = new Sprite2(this.mainSprite);
                    // The Henrietta kind is not passed to setVisible here, unlike the other kinds.
                    this.mainSprite.playSequence(9, 0);
                    this.partner.playSequence(19, 0);
                    break;

                case CHAR_KIND_WALLACE:
                    this.mainSprite = new Sprite2("08wally_walrus");
                    this.partner = new Sprite2(partner);
                    this.projectiles = new Vector();
                    this.projectileVelocities = new Vector();
                    // The Wallace kind starts with a cooldown of 4, so its first shot waits four
                    // wanted updates.
                    this.cooldown = 4;
                    setAction(CharacterController.ACTION_DEFAULT);
                    this.partner.playSequence(24, 0);
                    setVisible(true);
                    break;

                case CHAR_KIND_BEE:
                    this.mainSprite = new Sprite2("07buzz");
                    setAction(CharacterController.ACTION_DEFAULT);
                    setVisible(true);
                    break;
            }
        } catch (Exception e) {
            // An exception ends construction silently, leaving whichever fields were set before
            // it.
            return;
        }
    }

    /**
     * For the hero kind each call restarts the sequence, while the Henrietta move and attack cases
     * skip the restart if it is already playing, so those can be called every update.
     */
    public final void setAction(int action) {
        switch (this.kind) {
            case CHAR_KIND_HERO:
                switch (action) {
                    case CharacterController.ACTION_DEFAULT:
                        this.mainSprite.playSequence(0, 0);
                        break;
                    case CharacterController.ACTION_MOVE:
                        this.mainSprite.playSequence(1, 1);
                        break;
                    case CharacterController.ACTION_ATTACK:
                        this.mainSprite.playSequence(2, 1);
                        break;
                    case CharacterController.ACTION_JUMP:
                        this.mainSprite.playSequence(3, 1);
                        break;
                    case CharacterController.ACTION_JUMP_ATTACK:
                        this.mainSprite.playSequence(4, 1);
                        // Partner sequence 36 makes update copy the main position to the partner
                        // and skip the health-offset pose logic.
                        this.partner.playSequence(36, 1);
                        break;
                }
                break;
            case CHAR_KIND_FOX:
                // The fox kind goes through setHeroAction, which ignores repeat requests and
                // requests during the roll.
                setHeroAction(action);
                break;
            case CHAR_KIND_HENRIETTA:
                switch (action) {
                    case CharacterController.ACTION_DEFAULT:
                        if (this.variant == 0) {
                            this.mainSprite.playSequence(9, 0);
                        } else if (this.variant == 1) {
                            this.mainSprite.playSequence(14, 0);
                        }
                        break;
                    case CharacterController.ACTION_MOVE:
                        if (this.variant == 0) {
                            // Checking the current sequence keeps a playing animation from
                            // restarting at frame zero on repeated calls.
                            if (this.mainSprite.sequence != 10) {
                                this.mainSprite.playSequence(10, 1);
                            }
                        } else if (this.variant == 1) {
                            if (this.mainSprite.sequence != 15) {
                                this.mainSprite.playSequence(15, 1);
                            }
                        }
                        break;
                    case CharacterController.ACTION_ATTACK:
                        if (this.variant == 0) {
                            if (this.mainSprite.sequence != 11) {
                                this.mainSprite.playSequence(11, 1);
                            }
                        } else if (this.variant == 1) {
                            if (this.mainSprite.sequence != 16) {
                                this.mainSprite.playSequence(16, 1);
                            }
                        }
                        break;
                    case CharacterController.ACTION_JUMP:
                        // No main-sprite change here; for the Henrietta kind, jump() starts a
                        // partner sequence instead.
                        break;
                    case CharacterController.ACTION_JUMP_ATTACK:
                        if (this.variant == 0) {
                            this.mainSprite.playSequence(13, 1);
                        } else if (this.variant == 1) {
                            this.mainSprite.playSequence(18, 1);
                        }
                        break;
                }
                break;
            case CHAR_KIND_WALLACE:
                // For the Wallace kind the argument is used directly as a facing value, so callers
                // pass a DIR_ constant; ACTION_DEFAULT 0 equals DIR_UP.
                setFacing(action);
                break;
            case CHAR_KIND_BEE:
                switch (action) {
                    case CharacterController.ACTION_DEFAULT:
                        // The bee kind only handles the idle action here; other actions leave its
                        // sequence unchanged.
                        this.mainSprite.playSequence(1, 0);
                        break;
                }
                break;
        }
    }

    /**
     * Returns early while sequence 5 (the roll) has not ended, so no other request interrupts it.
     * The guard sequence starts only when the callout is hidden.
     */
    private void setHeroAction(int action) {

        // while rolling
        if ((this.mainSprite.sequence == 5) && !mainSprite.sequenceEnded)
            return;

        switch (action) {
            case CharacterController.ACTION_DEFAULT:
                if (this.mainSprite.sequence != 0)
                    this.mainSprite.playSequence(0, 0);
                break;
            case CharacterController.ACTION_MOVE:
                if (this.mainSprite.sequence != 1)
                    this.mainSprite.playSequence(1, 0);
                break;
            case CharacterController.ACTION_ATTACK:
                if (this.mainSprite.sequence != 2)
                    this.mainSprite.playSequence(2, 0);
                break;
            case CharacterController.ACTION_JUMP:
                if (this.mainSprite.sequence != 3)
                    this.mainSprite.playSequence(3, 0);
                break;
            case CharacterController.ACTION_JUMP_ATTACK:
                if (this.mainSprite.sequence != 4)
                    this.mainSprite.playSequence(4, 0);
                break;
            case CharacterController.ACTION_GUARD:
                // Requiring a hidden callout ties the roll to a state in which no callout is in
                // flight.
                if ((this.mainSprite.sequence != 5) && !callout.isVisible())
                    this.mainSprite.playSequence(5, 1);
                break;
        }
    }

    // moves and picks the body and partner animations
    public final void update(int deltaTime) {
        // Velocity is applied before animation and partner syncing, so those steps see the new
        // position.
        if (!this.stopped)
            move(this.velX, this.velY);

        if (this.hitTime > 0) this.hitTime--;

        if (this.kind == CHAR_KIND_FOX) {
            if (this.callout.isVisible()) {
                // The visible callout falls bubbleSpeed pixels per update and is hidden once more
                // than one and a half screen heights below the main sprite; with a screen height
                // of 320 that is 480 pixels.
                this.callout.y += this.bubbleSpeed;

                if (this.callout.y - this.mainSprite.y > (Screen.height + (Screen.height / 2))) {
                    this.callout.setVisible(false);
                }
            }

            // jump
            if (this.velY > Woodpecker.walkSpeed) {
                // While velY exceeds Woodpecker.walkSpeed, sequence 1 steps to 2, and anything
                // other than 2 goes to 1. When not above it, 2 falls back to 1 and anything else
                // to 0. The velX calls below run afterwards, so a nonzero velX decides the final
                // sequence.
                if (this.mainSprite.sequence == 1)
                    setHeroAction(ACTION_ATTACK);
                else if (this.mainSprite.sequence != 2)
                    setHeroAction(ACTION_MOVE);
            }
            // standing
            else {
                if (this.mainSprite.sequence == 2)
                    setHeroAction(ACTION_MOVE);
                else
                    setHeroAction(ACTION_DEFAULT);
            }

            // right
            if (this.velX > 0) setHeroAction(CharacterController.ACTION_JUMP_ATTACK);
                // left
            else if (this.velX < 0) setHeroAction(CharacterController.ACTION_JUMP);
        } else if (this.kind == CHAR_KIND_HENRIETTA) {
            // When the partner's move sequence for the variant ends, the main sprite returns to
            // idle.
            if (this.variant == 0) {
                if ((this.partner.sequence == 10) && this.partner.sequenceEnded)
                    setAction(ACTION_DEFAULT);
            } else if (this.variant == 1) {
                if ((this.partner.sequence == 15) && this.partner.sequenceEnded)
                    setAction(ACTION_DEFAULT);
            }

            // The modulo keeps the counter in 0 to 19, so the bob reverses every ten updates.
            this.bobCounter++;
            this.bobCounter %= 20;

            if (this.bobCounter == 0)
                this.bobDirection = 1;
            else if (this.bobCounter == 10)
                this.bobDirection = -1;

            this.mainSprite.y += this.bobDirection;
        } else if (this.kind == CHAR_KIND_WALLACE) {
            // Only when the current main sequence has ended: a finished turn (19 or 18) faces the
            // short-range column of the new side, DIR_BACK or DIR_FRONTUP. A finished shot moves
            // to phase 2 if still blinking, otherwise to 0, and a finished hit reaction returns to
            // 0.
            if (this.mainSprite.sequenceEnded) {
                if (this.mainSprite.getSequence() == 19) setFacing(frameTable[0][2]);
                else if (this.mainSprite.getSequence() == 18) setFacing(frameTable[1][2]);
                else if (this.attackPhase == 1) {
                    if (this.hitTime > 0) setAttack(2);
                    else setAttack(0);
                } else if (this.attackPhase == 2) {
                    setAttack(0);
                }
            }

            // A hit reaction also ends as soon as the blink time runs out, even mid-animation.
            if (this.attackPhase == 2 &&
                    this.hitTime == 0) {
                setAttack(0);
            }

            if (!this.stopped) {
                int moveVel;

                if (this.combo == 0) moveVel = 5;
                else if (this.combo == 1) moveVel = 6;
                else moveVel = 7;

                // For example, combo 1 while blinking and shooting gives 6 + 2 - 3 = 5 pixels per
                // update.
                if (this.hitTime > 0) moveVel += 2;

                if (this.attackPhase == 1) moveVel -= 3;

                // The patrol runs down the right edge, left along the floor, up the left edge,
                // back down it, right along the floor and up the right edge. Each leg clamps to
                // its corner before changing step; for example, with speed 5, floor 100 and y 98,
                // y becomes 103, is clamped to 100, and the step becomes 1.
                if (!this.stopped) {
                    switch (state) {
                        case 0: // rightX * ceiling -> floor
                            setPosition(this.rightX, this.mainSprite.y + moveVel);
                            if (this.mainSprite.y >= this.floorY) {
                                setPosition(this.mainSprite.x, this.floorY);
                                state = 1;
                            }
                            break;
                        case 1: // rightX * floor -> leftX
                            setPosition(this.mainSprite.x - moveVel, this.floorY);
                            if (this.mainSprite.x <= this.leftX) {
                                setPosition(this.leftX, this.mainSprite.y);
                                state = 2;
                            }
                            break;
                        case 2: // leftX * floor -> ceilY
                            setPosition(this.leftX, this.mainSprite.y - moveVel);
                            if (this.mainSprite.y <= this.ceilY) {
                                setPosition(this.mainSprite.x, this.ceilY);
                                state = 3;
                            }
                            break;

                        case 3: // leftX * ceilY -> floor
                            setPosition(this.leftX, this.mainSprite.y + moveVel);
                            if (this.mainSprite.y >= this.floorY) {
                                setPosition(this.mainSprite.x, this.floorY);
                                state = 4;
                            }
                            break;

                        case 4: // leftX * floor -> rightX
                            setPosition(this.mainSprite.x + moveVel, this.floorY);

                            if (this.mainSprite.x >= this.rightX) {
                                setPosition(this.rightX, this.mainSprite.y);
                                state = 5;
                            }
                            break;

                        case 5: // rightX * floor -> ceilY
                            setPosition(this.rightX, this.mainSprite.y - moveVel);

                            if (this.mainSprite.y <= this.ceilY) {
                                setPosition(this.mainSprite.x, this.ceilY);
                                state = 0;
                            }
                            break;
                    }
                }

                // Wallace's shots
                if (this.attackPhase == 1) {
                    // A projectile is spawned on each update where the shooting sequence shows
                    // frame 2. Its velocity and sequence come from the facing, and it starts at
                    // the main sprite's anchor point for that facing.
                    if (this.mainSprite.getFrame() == 2) {
                        int[] v = new int[2];

                        int animation = 0;
                        int direction = directionIndex(this.facing);

                        if (this.facing == DIR_UP) {
                            v[0] = -10;
                            v[1] = 10;
                            animation = 22;
                        } else if (this.facing == DIR_BACK) {
                            v[0] = -10;
                            v[1] = 0;
                            animation = 23;
                        } else if (this.facing == DIR_DOWN) {
                            v[0] = -10;
                            v[1] = 15;
                            animation = 24;
                        } else if (this.facing == DIR_FRONT) {
                            v[0] = 10;
                            v[1] = 10;
                            animation = 25;
                        } else if (this.facing == DIR_FRONTUP) {
                            v[0] = 10;
                            v[1] = 0;
                            animation = 26;
                        } else if (this.facing == DIR_BACKUP) {
                            v[0] = 10;
                            v[1] = 15;
                            animation = 27;
                        }

                        Sprite2 projectile = new Sprite2(this.mainSprite);
                        projectile.playSequence(animation, 0);
                        projectile.x = this.mainSprite.x + this.mainSprite.anchorX[direction];
                        projectile.y = this.mainSprite.y + this.mainSprite.anchorY[direction];
                        this.projectiles.addElement(projectile);
                        this.projectileVelocities.addElement(v);
                        // One sound effect is played per spawned projectile.
                        SoundManager.playSfx(18);
                    }
                }

                int distanceX = this.targetX - this.mainSprite.x;
                int distanceY = this.targetY - this.mainSprite.y;

                int side, dir;
                boolean attackWanted = false;

                // Side 0 means the target is left of the main sprite, and side 1 means it is level
                // or to the right.
                if (distanceX < 0) side = 0;
                else side = 1;

                // Long range needs the target more than 45 pixels below and within half the patrol
                // width horizontally. For example, with leftX 0 and rightX 200, distanceY 60 and
                // distanceX -80 give |80| < 100, so dir is 0 and side is 0, which selects
                // DIR_DOWN.
                if (distanceY > 45 && Math.abs(distanceX)
                        < ((this.rightX - this.leftX) / 2))
                    dir = 0;    // long range
                else if (distanceY > 15) dir = 1; // mid range
                else dir = 2;                 // short range

                int direction = frameTable[side][dir];
                int index = directionIndex(direction);

                // A shot is wanted only when not already shooting, when the target is at or below
                // the anchor point for the chosen direction, and when the range is not short.
                if (this.attackPhase != 1
                        && this.targetY - (this.mainSprite.y + this.mainSprite.anchorY[index]) >= 0
                        && dir != 2 && (dir != 2 || this.combo >= 1)) {
                    attackWanted = true;
                }

                // switch side
                if (side != this.lastSide) {
                    if (side == 0) {
                        if (this.mainSprite.getSequence() != 19) {
                            this.mainSprite.playSequence(19, 1);
                        }
                    } else {
                        if (this.mainSprite.getSequence() != 18) {
                            this.mainSprite.playSequence(18, 1);
                        }
                    }
                } else {
                    if (this.attackPhase != 1) {
                        if (attackWanted) {
                            // Cooldown drops only on updates where a shot is wanted, and a shot
                            // starts when it reaches zero or below, which also resets it by combo.
                            if (this.cooldown <= 0) {
                                this.attackPhase = 1;
                                if (this.combo == 0) this.cooldown = 10;
                                else if (this.combo == 1) this.cooldown = 8;
                                else this.cooldown = 2;
                            } else {
                                this.cooldown--;
                            }
                        }

                        // The facing is refreshed every update outside shooting, so aim follows
                        // the target; it is frozen during a shot.
                        setFacing(frameTable[side][dir]);
                    }
                }

                // Stored after the comparison, so a turn is played once per side change.
                this.lastSide = side;
            }
        }

        // The sprite advances after all sequence choices above, so it animates with this update's
        // sequence.
        if (this.mainSprite != null)
            this.mainSprite.update(deltaTime);

        // For the fox kind, each time the main sequence ends with no callout in flight, the
        // callout is launched from anchor slot 0 with a fall speed of 50.
        if (this.kind == CHAR_KIND_FOX)
            if (this.mainSprite.sequenceEnded && !this.callout.isVisible()) {
                SoundManager.playSfx(14);

                this.bubbleDelay = 0;
                this.bubbleSpeed = 50;

                this.callout.x = this.mainSprite.x + this.mainSprite.anchorX[0];
                this.callout.y = this.mainSprite.y + this.mainSprite.anchorY[0];

                this.callout.playSequence(6, 0);
                this.callout.setVisible(true);
            }

        // Each projectile moves by its stored velocity and is dropped from both lists once it
        // leaves the area of two screen widths by two screen heights.
        if (this.projectiles != null) {

            for (int i = 0; i < this.projectiles.size(); i++) {
                Sprite2 projectile = (Sprite2) this.projectiles.elementAt(i);
                int[] v = (int[]) this.projectileVelocities.elementAt(i);

                projectile.x += v[0];
                projectile.y += v[1];

                if (projectile.x + projectile.getBoundWidth() < 0 ||
                        projectile.x > 2 * Screen.width ||
                        projectile.y < 0 ||
                        projectile.y + projectile.getBoundHeight() > 2 * Screen.height
                ) {
                    this.projectiles.removeElement(projectile);
                    this.projectileVelocities.removeElement(v);
                }
            }
        }

        if (this.partner != null) {
            // During sequence 36 the partner only follows the main sprite and animates, skipping
            // the pose selection below.
            if (this.partner.sequence == 36) {
                this.partner.x = this.mainSprite.x;
                this.partner.y = this.mainSprite.y;
                this.partner.update(deltaTime);
                return;
            }

            // The Henrietta partner keeps its own sequence, set by attack and jump, and only
            // follows the main sprite.
            if (this.kind == CHAR_KIND_HENRIETTA) {
                this.partner.x = this.mainSprite.x;
                this.partner.y = this.mainSprite.y;
                this.partner.update(deltaTime);
                return;
            }

            // Partner sequences come in groups of four per pose, with the low part as a damage
            // offset. For example, sequence 26 is base 24, offset 2.
            int sequence = this.partner.sequence / 4 * 4;
            // The remainder is the damage offset now playing, compared with frameOffset just
            // below.
            int currentFrame = this.partner.sequence % 4;
            // The frame index is saved before any sequence change so it can be restored
            // afterwards.
            int frame = this.partner.getFrame();

            // When health has changed the offset, the current base is replayed with the new offset
            // first.
            if (this.frameOffset != currentFrame) {
                // damage offset by health
                this.partner.playSequence(sequence + this.frameOffset, 0);
            }

            // Wallace
            if (this.kind == CHAR_KIND_WALLACE) {
                // The Wallace base comes from the turn or guard sequence if one is playing,
                // otherwise from the facing: the left-side facings use base 24 and the right-side
                // facings base 32.
                if (this.mainSprite.getSequence() == 18) sequence = 28;
                else if (this.mainSprite.getSequence() == 19) sequence = 20;
                else if (this.mainSprite.getSequence() == 20) sequence = 20;
                else if (this.facing == DIR_UP) sequence = 24;
                else if (this.facing == DIR_BACK) sequence = 24;
                else if (this.facing == DIR_DOWN) sequence = 24;
                else if (this.facing == DIR_FRONT) sequence = 32;
                else if (this.facing == DIR_FRONTUP) sequence = 32;
                else if (this.facing == DIR_BACKUP) sequence = 32;
            } else {
                // jump
                if (this.velY > Woodpecker.walkSpeed) {
                    // punch down
                    if (sequence == 12)
                        sequence = 16;
                        // punch
                    else
                        sequence = 12;
                }
                // standing
                else
                    sequence = 0;

                // During the roll, velX does not override the base; otherwise moving right uses
                // base 28 and moving left base 20.
                if (this.mainSprite.sequence != 5) {
                    // right
                    if (this.velX > 0) sequence = 28;
                        // left
                    else if (this.velX < 0) sequence = 20;
                }
            }

            // partner sequence
            if (this.frameOffset >= 0) {
                // The sequence is replayed only when base plus offset differs, so an unchanged
                // pose keeps animating.
                if (sequence + this.frameOffset != this.partner.getSequence()) {
                    this.partner.playSequence(sequence + this.frameOffset, 0);
                }
            }

            // Restoring the saved frame keeps a pose or offset switch from restarting the partner
            // animation.
            this.partner.setFrame(frame);

            // the partner follows the main sprite
            this.partner.x = this.mainSprite.x;
            // The partner is placed after all changes to the main sprite in this update, so both
            // draw at the same spot.
            this.partner.y = this.mainSprite.y;
            this.partner.update(deltaTime);
        }
    }

    /**
     * Maps a facing value to its anchor slot 0 to 5 in the same order as the DIR_ constants; any
     * other value maps to 0.
     */
    private static int directionIndex(int direction) {
        return (direction == DIR_UP) ? 0 :
                (direction == DIR_BACK) ? 1 :
                        (direction == DIR_DOWN) ? 2 :
                                (direction == DIR_FRONT) ? 3 :
                                        (direction == DIR_FRONTUP) ? 4 :
                                                (direction == DIR_BACKUP) ? 5 : 0;
    }

    /**
     * While blinking, draws nothing when hitTime is a multiple of 3, which hides 10 of the 30
     * blink updates. The Henrietta kind draws its partner over the main sprite, and the other
     * kinds draw the partner underneath.
     */
    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (this.hitTime > 0) {
            if (this.hitTime % 3 == 0) {
                return;
            }
        }

        if (this.kind == CHAR_KIND_HENRIETTA) {
            if (this.mainSprite != null)
                this.mainSprite.paint(g, offsetX, offsetY);

            if (this.partner != null)
                this.partner.paint(g, offsetX, offsetY);
        } else {
            if (this.partner != null)
                this.partner.paint(g, offsetX, offsetY);

            if (this.mainSprite != null)
                this.mainSprite.paint(g, offsetX, offsetY);
        }
    }

    /**
     * Size comes from the main sprite alone; the partner is not measured.
     */
    public final int getWidth() {
        return this.mainSprite.getWidth();
    }

    public final int getHeight() {
        return this.mainSprite.getHeight();
    }

    /**
     * Moves the partner with the main sprite, so both stay aligned even before the next update.
     */
    public final void setPosition(int newX, int newY) {
        this.mainSprite.setPosition(newX, newY);

        if (this.partner != null) {
            this.partner.setPosition(newX, newY);
        }
    }

    public final void setVisible(boolean visible) {
        if (this.mainSprite != null)
            this.mainSprite.setVisible(visible);
        if (this.partner != null)
            this.partner.setVisible(visible);
    }

    /**
     * Kept apart from paint so the caller can draw the callout and projectiles in their own layer.
     */
    public final void paintProjectiles(Graphics g, int offsetX, int offsetY) {
        if (this.callout != null)
            this.callout.paint(g, offsetX, offsetY);
        if (this.projectiles != null) {
            for (int i = 0; i < this.projectiles.size(); i++) {
                Sprite2 projectile = (Sprite2) this.projectiles.elementAt(i);
                projectile.paint(g, offsetX, offsetY);
            }
        }
    }

    /**
     * Moves only the main sprite; update then copies its position to the partner.
     */
    public final void move(int dx, int dy) {
        this.mainSprite.x += dx;
        this.mainSprite.y += dy;
    }

    public final int getY() {
        return this.mainSprite.y;
    }

    public final int getX() {
        return this.mainSprite.x;
    }

    /**
     * Maps phase 0, 1 and 2 to play modes 0, 1 and 5 and plays sequence facing + phase; for
     * example, DIR_FRONT 9 in phase 2 plays sequence 11. The sequence is not restarted if it
     * already matches.
     */
    public final void setAttack(int phase) {
        int mode = 1;

        if (phase == 0) mode = 0;
        else if (phase == 2) mode = 5;

        this.attackPhase = phase;

        if (this.facing + this.attackPhase != this.mainSprite.getSequence()) {
            this.mainSprite.playSequence(this.facing + this.attackPhase, mode);
        }
    }

    /**
     * Uses the same mode mapping with the current attackPhase, so changing facing mid-shot keeps
     * the phase in the sequence number.
     */
    private void setFacing(int direction) {
        int mode = 1;

        if (this.attackPhase == 0) mode = 0;
        else if (this.attackPhase == 2) mode = 5;

        this.facing = direction;

        if (this.facing + this.attackPhase != this.mainSprite.getSequence()) {
            this.mainSprite.playSequence(this.facing + this.attackPhase, mode);
        }
    }

    /**
     * Plays turn sequence 19 only when facing one of the right-side values; update then faces
     * DIR_BACK once the sequence ends.
     */
    public final void setLookDown() {
        if ((this.facing == DIR_FRONT) ||
                (this.facing == DIR_FRONTUP) ||
                (this.facing == DIR_BACKUP))
            if (this.mainSprite.getSequence() != 19) {
                this.mainSprite.playSequence(19, 1);
            }
    }

    /**
     * Each kind maps the guard pose to its own sequence. The fox kind does nothing here, and the
     * caller's mode is passed through to playSequence.
     */
    public final void setGuardPose(int mode) {
        if (this.kind == CHAR_KIND_HERO) {
            if (this.mainSprite.sequence != 2)
                this.mainSprite.playSequence(2, mode);
        } else if (this.kind == CHAR_KIND_FOX) {
        } else if (this.kind == CHAR_KIND_WALLACE) {
            if (this.mainSprite.getSequence() != 20)
                this.mainSprite.playSequence(20, mode);
            // The Wallace partner switches to base 20 plus the damage offset but keeps its current
            // frame index.
            int frame = this.partner.getFrame();
            if (20 + this.frameOffset != this.partner.getSequence()) {
                // damage offset by health
                this.partner.playSequence(20 + this.frameOffset, 0);
            }
            this.partner.setFrame(frame);
        } else if (this.kind == CHAR_KIND_HENRIETTA) {
            if (this.variant == 0) {
                if (this.mainSprite.sequence != 11)
                    this.mainSprite.playSequence(11, mode);
            } else if (this.variant == 1) {
                if (this.mainSprite.sequence != 16)
                    this.mainSprite.playSequence(16, mode);
            }
        } else if (this.kind == CHAR_KIND_BEE) {
            if (this.mainSprite.sequence != 2)
                this.mainSprite.playSequence(2, mode);
        }
    }

    /**
     * Applies damage for a hit: each kind plays its hurt sequence or reaction and lowers health,
     * and the Wallace kind also raises combo and enters hit-reaction phase 2 before the damage is
     * applied.
     */
    public final void attack(int damage) {
        if (this.kind == CHAR_KIND_HERO) {
            this.mainSprite.playSequence(1, 1);
            takeDamage(damage);
        } else if (this.kind == CHAR_KIND_FOX) {
            takeDamage(damage);
            setHeroAction(ACTION_GUARD);
        } else if (this.kind == CHAR_KIND_WALLACE) {
            this.combo++;
            setAttack(2);
            takeDamage(damage);
            SoundManager.playSfx(0);
        } else if (this.kind == CHAR_KIND_HENRIETTA) {
            takeDamage(damage);

            if (this.variant == 0)
                this.mainSprite.playSequence(12, 1);
            else if (this.variant == 1)
                this.mainSprite.playSequence(17, 1);

            // Each hit advances the Henrietta partner one sequence, from its start at 19 up to 26.
            // Reaching 26 sets state to 1, and later hits leave it at 26.
            if (this.partner.sequence < 26) {
                this.partner.playSequence(this.partner.sequence + 1, 1);

                if (this.partner.sequence == 26)
                    this.state = 1;
            }

            SoundManager.playSfx(23);
        } else if (this.kind == CHAR_KIND_BEE)
        {
            this.mainSprite.playSequence( 3, 1);
            takeDamage(damage);

            SoundManager.playSfx(24);
        }
    }

    /**
     * Health may go below zero, which pushes frameOffset above 3. The blink only starts while
     * health stays above zero.
     */
    private void takeDamage(int damage) {
        this.health -= damage;
        this.frameOffset = 3 - (this.health * 3 / 100);

        if (this.health > 0) hitTime = 30;
    }

    /**
     * The hero kind reuses the jump-attack action, the Wallace kind starts sequence 21 with
     * partner sequence 36 unless it is already playing, and the Henrietta kind starts its partner
     * sequence for the variant.
     */
    public final void jump() {
        if (this.kind == CHAR_KIND_HERO) {
            setAction(CharacterController.ACTION_JUMP_ATTACK);
        } else if (this.kind == CHAR_KIND_FOX) {
        } else if (this.kind == CHAR_KIND_WALLACE) {
            if (this.mainSprite.getSequence() != 21) {
                this.mainSprite.playSequence(21, 1);
                this.partner.playSequence(36, 1);
            }
        } else if (this.kind == CHAR_KIND_HENRIETTA) {
            if (this.variant == 0) {
                if (this.partner.sequence != 13)
                    this.partner.playSequence(13, 1);
            } else if (this.variant == 1) {
                if (this.partner.sequence != 18)
                    this.partner.playSequence(18, 1);
            }
        } else if (this.kind == CHAR_KIND_BEE) {
            this.mainSprite.playSequence(4, 1);
        }

    }

    /**
     * Releases and nulls every sprite, then empties and nulls both projectile lists, so the object
     * must not be updated or painted afterwards. The closing System.gc call only requests a
     * collection.
     */
    public final void release() {
        if (this.mainSprite != null) {
            this.mainSprite.release();
            this.mainSprite = null;
        }
        if (this.partner != null) {
            this.partner.release();
            this.partner = null;
        }
        if (this.callout != null) {
            this.callout.release();
            this.callout = null;
        }
        if (this.projectiles != null) {
            this.projectiles.removeAllElements();
            this.projectiles = null;
        }
        if (this.projectileVelocities != null) {
            this.projectileVelocities.removeAllElements();
            this.projectileVelocities = null;
        }

        System.gc();
    }
}
