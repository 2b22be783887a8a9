/*
 * Drives the player character, made of a body sprite and a head sprite that move together, plus
 * two shadow copies used to draw trailing afterimages. update runs once per tick. It advances the
 * animations, counts down the timed states (flinch, invulnerability, dizzy, stun), turns a key bit
 * mask into velocity and a direction offset, moves the sprites and then picks the body and head
 * sequences. paint draws the afterimage trail, the blinking and the flinch icons. paint also
 * counts effectTimer down and shifts the character, so the effect's timing depends on paint
 * running every frame. The speeds come from Config.tileSize, with larger values for 32-pixel
 * tiles.
 */
import javax.microedition.lcdui.Graphics;

import app.Config;
import app.lookup.Renderable;

public final class Woodpecker implements Renderable {
    
	/**
	 * Lowest velocityY allowed while bit 4 is held: 3 with 32-pixel tiles, 1 otherwise.
	 */
	private static int minRunSpeed = Config.tileSize == 32 ? 3 : 1;
	public static final int walkSpeed;
	public static final int maxRunSpeed;
	private static int jumpSpeed;
	private static int maxSideSpeed;
	
	static {
        // velocityY settles toward walkSpeed whenever neither vertical bit is held.
        walkSpeed = Config.tileSize == 32 ? 5 : 3;
        maxRunSpeed = Config.tileSize == 32 ? 7 : 5;
        // jumpSpeed is forced into velocityY while ducking. maxSideSpeed caps the size of
        // velocityX in both directions.
        jumpSpeed = Config.tileSize == 32 ? 13 : 7;
        maxSideSpeed = Config.tileSize == 32 ? 10 : 5;
    }
    
    /**
     * While set, the idle body sequence 0 is replaced by sequence 80.
     */
    public boolean specialAnimActive; 


    public Sprite2 bodySprite;
    private Sprite2 shadowBodySprite;
    public Sprite2 headSprite;
    private Sprite2 shadowHeadSprite;

    public int velocityX;
    public int velocityY;
    public int health;
    public byte lives;

    /**
     * Direction of the afterimage trail: (1,0), (-1,0) or (0,-1). It is chosen in update when bit
     * 256 fires.
     */
    private int effectDirX; 
    private int effectDirY; 
    /**
     * Body and head sequences for the shadow copies. paint adds 8 to the body sequence and 4 to
     * the head sequence for the farther ghosts.
     */
    private int effectFrameBase; 
    private int effectFrameOffset; 
    /**
     * Counts down from 5 in paint, not in update. While it is above 0, the main sprites are not
     * drawn.
     */
    public int effectTimer; 

    /**
     * Starts at 50 in recover. While it is above 20, the character is pushed 5 per tick according
     * to hitDirection.
     */
    private int flinchTimer; 
    private int hitDirection; 
    /**
     * Ticks of damage immunity. paint skips drawing on every value that is a multiple of 3, which
     * makes the sprite blink.
     */
    public int invulnerableTimer; 
    /**
     * Direction group of the body sequence, always a multiple of 8. The values are 0 for idle, 8
     * or 16 for bit 4, 24 or 32 for bit 8, 40 or 48 for bit 1, and 56 or 64 for bit 2.
     */
    private int animOffset; 
    /**
     * Head damage stage from 0 to 3, added to the head's sequence group.
     */
    public int animVariant; 
    public int pecking;
    /**
     * Low part of the body sequence, from 0 to 7. It also takes the value 83 for one step of the
     * crouch chain.
     */
    public int actionState;

    private int bobDirection; 
    private int bobOffset; 

  
    public boolean knockedBack; 
    public boolean ducking; 
    public boolean hitActive; 
    public boolean recoveringFlag;
    /**
     * 0 is normal control. 1 is knocked out, 2 is the crouch chain and 3 is a peck. Values 2 and 3
     * make update return before any movement.
     */
    public byte pendingState; 

    public int dizzyTimer;
    private int stunTimer; 
    public boolean notAirborne; 
    public boolean onGround; 
    
    public boolean peckLanded;

   
    
    /**
     * A fresh game gives 2 lives through resetLives; otherwise lives come from Game.initialLives.
     * Health is 100 in both cases. The shadow sprites are built as copies of the loaded sprites.
     */
    public final void load(boolean freshGame) {
        
    	try {
            this.bodySprite = new Sprite2("01woody_woodpecker");
            this.shadowBodySprite = new Sprite2(this.bodySprite);
            this.headSprite = new Sprite2("00barrels_water");
            this.shadowHeadSprite = new Sprite2(this.headSprite);
        } catch (Exception e) {
        	
            e.printStackTrace();
        }
        
       this.reset();
       if (freshGame) {
          this.resetLives();
        } else {
           this.health = 100;
           this.lives = (byte) Game.initialLives;
        }
    }


    public final void resetLives() {
    	
        this.health = 100;
        this.lives = 2;
    }

    
    /**
     * Puts all sprites back on sequence 0 and clears motion, timers and flags. Health and lives
     * are left unchanged.
     */
    public final void reset() {
    	
        this.bodySprite.setVisible(true);
        this.shadowBodySprite.setVisible(true);
        this.bodySprite.playSequence(0, 0);
        this.shadowBodySprite.playSequence(0, 0);
        this.headSprite.setVisible(true);
        this.shadowHeadSprite.setVisible(true);
        this.headSprite.playSequence(0, 0);
        this.shadowHeadSprite.playSequence(0, 0);
        
        this.specialAnimActive = false;
        
        this.velocityX = 0;
        this.velocityY = 0;
        this.effectDirX = 1;
        this.effectDirY = 0;
        this.flinchTimer = 0;
        this.hitDirection = 0;
        this.invulnerableTimer = 0;
        this.dizzyTimer = 0;
        this.stunTimer = 0;
        this.effectTimer = 0;
        this.actionState = 0;
        this.animOffset = 0;
        this.animVariant = 0;
        this.bobDirection = 0;
        this.bobOffset = 0;
        this.pendingState = 0;
        this.knockedBack = false;
        this.onGround = false;
        this.notAirborne = false;
        this.specialAnimActive = false;
        this.peckLanded = false;
        this.recoveringFlag = false;
    }


    public final void setVisible(boolean visible) {
    	
        this.bodySprite.setVisible(visible);
        this.shadowBodySprite.setVisible(visible);
        this.headSprite.setVisible(visible);
        this.shadowHeadSprite.setVisible(visible);
    }


    public final boolean isBusy() {
    	
        // True while either invulnerability or stun is counting down.
        return this.invulnerableTimer > 0 || this.stunTimer > 0;
    }

    public final boolean isStunned() {
    	
        return this.stunTimer > 0;
    }

    /**
     * Hides the sprites and sets flags that stop vertical movement and block pecks and the
     * afterimage effect. recover undoes this and starts a 50-tick flinch.
     */
    public final void knockBack(int direction) {
        this.hitDirection = direction;
        this.knockedBack = true;
        this.hitActive = true;
        this.notAirborne = true;
        this.bodySprite.setVisible(false);
        this.headSprite.setVisible(false);
    }

    public final void recover() {
        this.bodySprite.setVisible(true);
        this.headSprite.setVisible(true);
        this.knockedBack = false;
        this.hitActive = false;
        this.notAirborne = false;
        this.flinchTimer = 50;
        this.actionState = 4;
    }

    public final void startCrouch() {
        // Plays sequence animOffset+5 once. Setting pendingState to 2 makes update follow it with
        // sequence animOffset+83 and then return to idle.
        this.actionState = 5;
        this.bodySprite.playSequence(this.animOffset + this.actionState, 1);
        this.pendingState = 2;
    }

    public final void startPeck() {
    	
        // Sequence 82 plays once. pendingState 3 makes update return early until the sequence
        // ends.
        this.bodySprite.playSequence(82, 1);
        this.pendingState = 3;
        SoundManager.playSfx(25);
    }

    
    public final void setDucking(boolean ducking) {
        // Ducking also forces velocityY to jumpSpeed in update.
        if (ducking) {
            this.actionState = 1;
        } else {
            this.actionState = 0;
        }

        this.ducking = ducking;
    }

    /**
     * Example: health 100 hit for 40 drops to 60, giving animVariant = 3 - 180/100 = 2. At 0 or
     * below a life is spent. Health goes back to 100 only if lives was above 0, the body plays 73
     * and the head plays 36, and pendingState 1 locks input.
     */
    public final void takeDamage(int damage) {
        ++Game.hitCount;
        this.invulnerableTimer = 30;
        this.actionState = 1;
        this.health -= damage;
        if (this.health <= 0) {
            this.dizzyTimer = 0;
            this.stunTimer = 0;
            this.flinchTimer = 0;
            if (this.lives > 0) {
                this.health = 100;
            }

            --this.lives;
            this.bodySprite.playSequence(73, 1);
            this.recoveringFlag = true;
            this.animVariant = 0;
            this.headSprite.playSequence(36, 1);
            this.headSprite.setVisible(true);
            this.pendingState = 1;
        } else {
            this.animVariant = 3 - this.health * 3 / 100;
        }

        SoundManager.vibrate(200);
    }

    public final void startStunned() {
        this.stunTimer = 70;
        this.actionState = 2;
    }

    public final void startDizzy() {
        this.dizzyTimer = 70;
        this.actionState = 3;
    }

    public final void update(int tick, int keys) {
        this.bodySprite.update(tick);
        int headTick = tick;
        // The head animates on its own tick. Bit 8 adds 40; bit 4 takes off 15 when the value is
        // above 40; dizziness takes off 20 more. Head sequence 36 ignores all of these and uses
        // the plain tick.
        if ((keys & 8) != 0) {
            headTick = tick + 40;
        }

        if ((keys & 4) != 0 && headTick > 40) {
            headTick -= 15;
        }

        if (this.dizzyTimer > 0 && headTick > 40) {
            headTick -= 20;
        }

        if (this.headSprite.sequence == 36) {
            headTick = tick;
        }

        this.headSprite.update(headTick);
        
        int seqGroup;
        // Knocked out: input is zeroed and the state set to 0, but the rest of update still runs,
        // so timers and drift continue. When sequence 73 ends, 20 ticks of invulnerability and the
        // slow recovering fall begin.
        if (this.pendingState == 1) {
            if (this.bodySprite.sequenceEnded) {
                this.invulnerableTimer = 20;
                this.recoveringFlag = true;
                this.animVariant = 0;
            }

            keys = 0;
            this.actionState = 0;
        } else if (this.pendingState == 2) {
            if (this.bodySprite.sequenceEnded) {
            	
                if (this.actionState == 5) {
                	
                    this.actionState = 83;
                    this.bodySprite.playSequence(this.animOffset + this.actionState, 1);
                    return;
                }

                if (this.actionState == 83) {
                	
                	if (specialAnimActive) {
                		this.bodySprite.playSequence(80, 0);
                	} else {
                		this.bodySprite.playSequence(0, 0);
                	}
                	
                    this.pendingState = 0;
                }
            }

            return;
        } else if (this.pendingState == 3) {
        	
            if (this.bodySprite.sequenceEnded) {
                this.pendingState = 0;
            }

            return;
        }

        if (this.flinchTimer > 0) {
            --this.flinchTimer;
            // The push lasts the first 29 ticks of the 50-tick flinch (flinchTimer values 49 down
            // to 21).
            if (this.flinchTimer > 20) {
                if (this.hitDirection == 0) {
                    this.move(-5, 0);
                } else if (this.hitDirection == 1) {
                    this.move(5, 0);
                }
            }

            // During a flinch, bits 1 and 2 swap so the horizontal controls are reversed. -2
            // clears bit 1 and -3 clears bit 2.
            if ((keys & 1) != 0) {
                keys |= 2;
                keys &= -2;
            } else if ((keys & 2) != 0) {
                keys |= 1;
                keys &= -3;
            }

            this.actionState = 4;
            if (this.flinchTimer == 0) {
                this.actionState = 0;
            }
        }

        if (this.invulnerableTimer > 0) {
            --this.invulnerableTimer;
            if (this.invulnerableTimer == 0) {
                this.actionState = 0;
            }
        }

        if (this.dizzyTimer > 0) {
            --this.dizzyTimer;
            if (this.dizzyTimer == 0) {
                this.bodySprite.setVisible(true);
                this.headSprite.setVisible(true);
                this.actionState = 0;
            } else {
                this.actionState = 3;
            }
        }

        if (this.stunTimer > 0) {
            --this.stunTimer;
            if (this.stunTimer == 0) {
                this.bodySprite.setVisible(true);
                this.headSprite.setVisible(true);
                this.actionState = 0;
            } else {
                this.actionState = 2;
            }
        }

       


        // The afterimage needs every timer idle. Input flag 256 is cleared so that one press gives
        // one effect. Bit 1 wins over bit 2, and the vertical trail happens only off the ground
        // with bit 8 held.
        if (!this.hitActive && (keys & 256) != 0 && this.stunTimer == 0 && this.flinchTimer == 0 && this.dizzyTimer == 0 && this.effectTimer == 0) {
            Screen.clearInputFlags(256);
            
            if ((keys & 1) != 0) {
                this.effectDirX = 1;
                this.effectDirY = 0;
                this.effectTimer = 5;
                this.effectFrameBase = 40;
                this.effectFrameOffset = 20 + this.animVariant;
                
            } else if ((keys & 2) != 0) {
                this.effectDirX = -1;
                this.effectDirY = 0;
                this.effectTimer = 5;
                this.effectFrameBase = 56;
                this.effectFrameOffset = 28 + this.animVariant;
                
            } else if (!this.onGround && (keys & 8) != 0) {
                this.effectDirX = 0;
                this.effectDirY = -1;
                this.effectTimer = 5;
                this.effectFrameBase = 24;
                this.effectFrameOffset = 12 + this.animVariant;
                
            }
            
            Screen.resetInputFlags();
        }

        // Holding bit 4 lowers velocityY by 1 per tick but never below minRunSpeed. animOffset
        // becomes 8 on the first tick and 16 after that.
        if ((keys & 4) != 0) {
            --this.velocityY;
            if (this.velocityY < minRunSpeed) {
                this.velocityY = minRunSpeed;
            }

            if (this.animOffset == 8) {
                this.animOffset = 16;
            } else if (this.animOffset != 16) {
                this.animOffset = 8;
            }
        } else if ((keys & 8) != 0) {
            ++this.velocityY;
            if (this.velocityY > maxRunSpeed) {
                this.velocityY = maxRunSpeed;
            }

            if (this.animOffset == 24) {
                this.animOffset = 32;
            } else if (this.animOffset != 32) {
                this.animOffset = 24;
            }
        }

        // Holding bit 1 lowers velocityX by 1 per tick, down to -maxSideSpeed. animOffset becomes
        // 40 on the first tick and 48 after that.
        if ((keys & 1) != 0) {
            --this.velocityX;
            if (this.velocityX < -maxSideSpeed) {
                this.velocityX = -maxSideSpeed;
            }

            if (this.animOffset == 40) {
                this.animOffset = 48;
            } else if (this.animOffset != 48) {
                this.animOffset = 40;
            }
        } else if ((keys & 2) != 0) {
            ++this.velocityX;
            if (this.velocityX > maxSideSpeed) {
                this.velocityX = maxSideSpeed;
            }

            if (this.animOffset == 56) {
                this.animOffset = 64;
            } else if (this.animOffset != 64) {
                this.animOffset = 56;
            }
        }

        // 83 belongs only to the crouch chain. It is cleared so that the sequence arithmetic below
        // stays within 0 to 7.
        if (this.actionState == 83) {
            this.actionState = 0;
        }

        boolean pecked = false;
        int loopFlag = 0;
        // A peck ends once the body frame reaches 3 or its sequence ends, and then peckLanded is
        // set. Until then the sequence keeps looping.
        if (this.actionState == 7 && (this.bodySprite.frame >= 3 || this.bodySprite.sequenceEnded)) {
            this.actionState = 0;
            pecked = true;
        } else if (this.actionState == 7) {
            loopFlag = 1;
        }

        // A new peck needs the character not locked and no timer running. Input flag 16 is cleared
        // so that holding the key does not trigger it again.
        if (!this.notAirborne && this.dizzyTimer == 0 && this.stunTimer == 0 && this.flinchTimer == 0 && (keys & 16) != 0) {
            this.pecking = 0;
            
            this.actionState = 7;
            loopFlag = 1;
            Screen.clearInputFlags(16);
        }

        if (this.pendingState != 2) {
            if (this.actionState == 5 && this.bodySprite.sequenceEnded) {
                loopFlag = 1;
                this.actionState = 7;
            }

            if (pecked) {
                this.peckLanded = true;
                this.actionState = 0;
            }
        }

        // With no direction bit held, animOffset steps back one stage per tick: 16 to 8 to 0, 32
        // to 24 to 0, and the same for 48 and 64.
        if ((keys & 15) == 0) {
            if (this.animOffset == 48) {
                this.animOffset = 40;
            } else if (this.animOffset == 40) {
                this.animOffset = 0;
            }

            if (this.animOffset == 64) {
                this.animOffset = 56;
            } else if (this.animOffset == 56) {
                this.animOffset = 0;
            }

            if (this.animOffset == 16) {
                this.animOffset = 8;
            } else if (this.animOffset == 8) {
                this.animOffset = 0;
            }

            if (this.animOffset == 32) {
                this.animOffset = 24;
            } else if (this.animOffset == 24) {
                this.animOffset = 0;
            }
        }

        // Horizontal speed decays by 1 per tick toward 0. For example, -3 reaches 0 after three
        // idle ticks.
        if ((keys & 1) == 0 && (keys & 2) == 0) {
            if (this.velocityX < 0) {
                ++this.velocityX;
            } else if (this.velocityX > 0) {
                --this.velocityX;
            }
        }

        // Vertical speed eases by 1 per tick toward walkSpeed, so the character keeps moving at
        // walkSpeed with no input.
        if ((keys & 4) == 0 && (keys & 8) == 0) {
            if (this.velocityY < walkSpeed) {
                ++this.velocityY;
            } else if (this.velocityY > walkSpeed) {
                --this.velocityY;
            }
        }

        // These overrides apply in order, and later ones win: dizzy sets 2, ducking sets
        // jumpSpeed, and recovering sets 2 until invulnerableTimer drops to 10 or below.
        if (this.dizzyTimer > 0) {
            this.velocityY = 2;
        }

        if (this.ducking) {
            this.velocityY = jumpSpeed;
        }

        if (this.recoveringFlag) {
            this.velocityY = 2;
            if (this.invulnerableTimer <= 10) {
                this.recoveringFlag = false;
            }
        }

        if (!this.knockedBack) {
            this.move(this.velocityX, this.velocityY);
        } else {
            this.move(this.velocityX, 0);
        }

        if (this.pendingState == 0) {
            // The body sequence is animOffset plus actionState. For example, sequence 43 gives
            // group 5 (offset 40) and part 3.
            seqGroup = this.bodySprite.sequence / 8;
            int part;
            if ((part = this.bodySprite.sequence % 8) != this.actionState) {
            	
            	// special animation
            	if (specialAnimActive && (seqGroup << 3) + this.actionState == 0) {
            	    if (this.bodySprite.getSequence() != 80) { // no restart while it plays
            	        this.bodySprite.playSequence(80, loopFlag);
            	    }
            	} else {
            	    this.bodySprite.playSequence((seqGroup << 3) + this.actionState, loopFlag);
            	}
            	
            }

            // On a direction change the head follows. Its part is half of animOffset (16 gives 8,
            // 40 gives 20), and ducking raises 12, 20 and 28 by 4. The head frame is saved and
            // restored so its cycle does not restart.
            if (seqGroup << 3 != this.animOffset) {
            	
            	// special animation
            	if (specialAnimActive && this.animOffset + this.actionState == 0) {
            	    if (this.bodySprite.getSequence() != 80) { // no restart while it plays
            	        this.bodySprite.playSequence(80, 0);
            	    }
            	} else {
            	    this.bodySprite.playSequence(this.animOffset + this.actionState, loopFlag);
            	}
            	
                if (this.headSprite.sequence == 36) {
                    return;
                }

                part = 0;
                int headFrame = this.headSprite.getFrame();
                if (this.animOffset == 16) {
                    part = 8;
                } else if (this.animOffset == 32) {
                    part = 16;
                } else if (this.animOffset == 48) {
                    part = 24;
                } else if (this.animOffset == 64) {
                    part = 32;
                } else if (this.animOffset == 8) {
                    part = 4;
                } else if (this.animOffset == 24) {
                    part = 12;
                } else if (this.animOffset == 40) {
                    part = 20;
                } else if (this.animOffset == 56) {
                    part = 28;
                }

                if (this.ducking) {
                    if (part == 12) {
                        part = 16;
                    } else if (part == 20) {
                        part = 24;
                    } else if (part == 28) {
                        part = 32;
                    }
                }
                if (this.animVariant >= 0 && part + this.animVariant != this.headSprite.getSequence()) {
                    this.headSprite.playSequence(part + this.animVariant, 0);
                }

                this.headSprite.setFrame(headFrame);
            } else {
                if (this.headSprite.sequence == 36) {
                    return;
                }

                // With the same direction, only the damage variant can change. loopFlag is reused
                // here to hold the head group (sequence/4), and the head moves to
                // group*4+animVariant on the next of 4 frames.
                loopFlag = this.headSprite.sequence / 4;
                int headVariant = this.headSprite.sequence % 4;
                int nextFrame = (this.headSprite.getFrame() + 1) % 4;
                if (this.animVariant != headVariant) {
                    this.headSprite.playSequence((loopFlag << 2) + this.animVariant, 0);
                    this.headSprite.setFrame(nextFrame);
                }
            }
        }
        
        // special
        if (specialAnimActive) {
        	// While specialAnimActive is set, any path that left the body on sequence 0 is
        	// switched to sequence 80.
        	if (bodySprite.getSequence() == 0) {
        	    bodySprite.playSequence(80, 0);
        	}
        }
        
    }

    
    
    public final void paint(Graphics g, int offsetX, int offsetY) {
        // Nothing is drawn on ticks where invulnerableTimer is a positive multiple of 3, which
        // gives the blink.
        if (this.invulnerableTimer > 0 && this.invulnerableTimer % 3 == 0) {
            ;
        } else {
            // Starting from 5, the paints show 3, 3, 2, 1 and then 0 ghosts, drawn at 10, 20 and
            // 30 times the direction horizontally (5, 10 and 15 vertically). Each of those five
            // paints also moves the character by -3*effectDirX and -5*effectDirY.
            if (this.effectTimer > 0) {
                --this.effectTimer;
                if (this.effectTimer > 2) {
                	
                    this.shadowBodySprite.x = this.bodySprite.x;
                    this.shadowBodySprite.y = this.bodySprite.y;
                    this.shadowHeadSprite.x = this.headSprite.x;
                    this.shadowHeadSprite.y = this.headSprite.y;
                    this.shadowHeadSprite.playSequence(this.effectFrameOffset, 1);
                    this.shadowHeadSprite.paint(g, offsetX - 10 * this.effectDirX, offsetY - 5 * this.effectDirY);
                    this.shadowBodySprite.playSequence(this.effectFrameBase, 1);
                    this.shadowBodySprite.paint(g, offsetX - 10 * this.effectDirX, offsetY - 5 * this.effectDirY);
                    
                }

                if (this.effectTimer > 1) {
                	
                    this.shadowBodySprite.x = this.bodySprite.x;
                    this.shadowBodySprite.y = this.bodySprite.y;
                    this.shadowHeadSprite.x = this.headSprite.x;
                    this.shadowHeadSprite.y = this.headSprite.y;
                    this.shadowHeadSprite.playSequence(this.effectFrameOffset + 4, 1);
                    this.shadowHeadSprite.paint(g, offsetX - 20 * this.effectDirX, offsetY - 10 * this.effectDirY);
                    this.shadowBodySprite.playSequence(this.effectFrameBase + 8, 1);
                    this.shadowBodySprite.paint(g, offsetX - 20 * this.effectDirX, offsetY - 10 * this.effectDirY);
                    
                }

                if (this.effectTimer > 0) {
                	
                    this.shadowBodySprite.x = this.bodySprite.x;
                    this.shadowBodySprite.y = this.bodySprite.y;
                    this.shadowHeadSprite.x = this.headSprite.x;
                    this.shadowHeadSprite.y = this.headSprite.y;
                    this.shadowHeadSprite.playSequence(this.effectFrameOffset + 4, 1);
                    this.shadowHeadSprite.paint(g, offsetX - 30 * this.effectDirX, offsetY - 15 * this.effectDirY);
                    this.shadowBodySprite.playSequence(this.effectFrameBase + 8, 1);
                    this.shadowBodySprite.paint(g, offsetX - 30 * this.effectDirX, offsetY - 15 * this.effectDirY);
                    
                }

                this.move(-(3 * this.effectDirX), -(5 * this.effectDirY));
            } else if (this.effectTimer < 0) {
                this.effectTimer = 0;
            }

            // In the last 19 ticks of dizziness or stun, visibility toggles on even values, so the
            // sprites flash before the state ends.
            if (this.dizzyTimer > 0 && this.dizzyTimer < 20 && this.dizzyTimer % 2 == 0) {
                this.bodySprite.setVisible(!this.bodySprite.isVisible());
                this.headSprite.setVisible(!this.headSprite.isVisible());
            }

            if (this.stunTimer > 0 && this.stunTimer < 20 && this.stunTimer % 2 == 0) {
                this.bodySprite.setVisible(!this.bodySprite.isVisible());
                this.headSprite.setVisible(!this.headSprite.isVisible());
            }

            
            // The main sprites are drawn only once effectTimer is 0. The head is drawn before the
            // body so the body overlaps it. The clip is widened for the body and reset to the
            // screen at the end.
            if (this.effectTimer == 0) {
            	
                if (this.pendingState == 0 || this.pendingState == 2 || this.pendingState == 3 || this.pendingState == 1) {
                    this.headSprite.paint(g, offsetX, offsetY);
                }

                g.setClip(0, 0, 5000, 5000);
                this.bodySprite.paint(g, offsetX, offsetY);
                
            }

            // bobbing direction icons above the head while flinching
            if (this.flinchTimer > 0 && this.bodySprite.isVisible()) {
                // bobOffset rises from 0 to 4 and falls back to 0. This shifts the left icon right
                // and the right icon left, so the pair draws together and apart.
                if (this.bobDirection == 0) {
                    ++this.bobOffset;
                    if (this.bobOffset > 3) {
                        this.bobDirection = 1;
                    }
                } else if (this.bobDirection == 1) {
                    --this.bobOffset;
                    if (this.bobOffset <= 0) {
                        this.bobDirection = 0;
                    }
                }
                offsetX = this.bodySprite.x + offsetX - 15 - 5 + this.bobOffset;
                offsetY = this.bodySprite.y - 15 - 50 + offsetY;
                if (Game.iconSheet != null) {
                    // Each icon has two image cells, chosen by whether Screen input flag 2 (for
                    // the left icon) or flag 1 (for the right icon) is set.
                    if (Screen.isInputFlagSet(2)) {
                        Game.iconSheet.drawRegion(g, 10, 60, 15, 15, offsetX, offsetY, 20);
                    } else {
                        Game.iconSheet.drawRegion(g, 40, 60, 15, 15, offsetX, offsetY, 20);
                    }

                    offsetX += 25 - (this.bobOffset << 1);
                    if (Screen.isInputFlagSet(1)) {
                        Game.iconSheet.drawRegion(g, 25, 60, 15, 15, offsetX, offsetY, 20);
                    } else {
                        Game.iconSheet.drawRegion(g, 55, 60, 15, 15, offsetX, offsetY, 20);
                    }
                }
            }

            g.setClip(0, 0, Screen.width, Screen.height);
        }
    }

    
    public final void setPosition(int x, int y) {
        // Head and body always share one position. move adds its offsets to the head's position.
        this.headSprite.x = x;
        this.headSprite.y = y;
        this.bodySprite.x = x;
        this.bodySprite.y = y;
    }

    
    public final void move(int dx, int dy) {
        this.setPosition(this.headSprite.x + dx, this.headSprite.y + dy);
    }

   
    public final int getX() {
        return this.bodySprite.getX();
    }

    public final int getY() {
        return this.bodySprite.getY();
    }
    
    public final int getTopY() {
    	if ("small_reduced_176x220".startsWith("small")) {
    		return this.bodySprite.getY() - 22;
    	} else return this.bodySprite.getY() - 40;
    }

    public final short[] getCurrentAnchor() {
        short[] anchor;
        // Anchor index by direction group: 32 gives 3, 16 gives 1, 48 gives 4 and 64 gives 6. Any
        // other value, including 8, 24, 40 and 56, gives 0.
        if (this.animOffset == 32) {
            anchor = this.bodySprite.getAnchor(3);
        } else {
            if (this.animOffset != 0) {
                if (this.animOffset == 16) {
                    return this.bodySprite.getAnchor(1);
                }

                if (this.animOffset == 48) {
                    return this.bodySprite.getAnchor(4);
                }

                if (this.animOffset == 64) {
                    return this.bodySprite.getAnchor(6);
                }
            }

            anchor = this.bodySprite.getAnchor(0);
        }

        return anchor;
    }

    public final void dispose() {
        // Each sprite is released once and its field set to null, so a second call does nothing.
        // load must run again before the other methods can be used.
        if (this.bodySprite != null) {
            this.bodySprite.release();
            this.bodySprite = null;
        }

        if (this.shadowBodySprite != null) {
            this.shadowBodySprite.release();
            this.shadowBodySprite = null;
        }

        if (this.headSprite != null) {
            this.headSprite.release();
            this.headSprite = null;
        }

        if (this.shadowHeadSprite != null) {
            this.shadowHeadSprite.release();
            this.shadowHeadSprite = null;
        }

    }
}
