import app.lookup.Renderable;

/**
 * A level actor: its own copy of a sprite, and for the shooters (types 20 and 66) a second copy
 * for the projectile.
 */
public final class MenuButton implements Renderable {
	public Sprite2 view,childView;
	public int projectileSpeed;
	public int type;
	public int layer;
	public int direction;
	public int state;
	public int shotPhase;
	public long timer;
	public int startSequence;
	public int posY;
	public int projectileHit;	
	boolean bobRising;
	int bobOffset;	
	public byte kind;
	public boolean peckable;
	public byte subKind;
	public boolean harmful;
	public boolean stuns;
	public boolean dizzies;
	public byte alignX;
	public byte alignY;
	public byte anchorMode;
	public int index;
	public byte pushPhase;
	public int pushTime;
	public int restTime;
	public int zOrder;

	public byte closeSequence;

	static int spawnerTicks;

	public MenuButton(Sprite2 source, int type) {
		this.view = new Sprite2(source);
		this.state = 0;
		this.type = type;
		this.direction = 1;
		if (this.type == 20) {
			this.childView = new Sprite2(this.view);  // a copy of the sprite for the projectile
			this.childView.playSequence(6, 0);
			this.childView.setVisible(false);
		} else if (this.type == 66) {
			this.childView = new Sprite2(this.view);  // a copy of the sprite for the projectile
			this.childView.playSequence(0, 0);
			this.childView.setVisible(false);
		}
	}

	public final void toggleDirection() {
		this.direction = -this.direction;
	}

	/**
	 * Plays a closing sequence and sets state to 1. Type 20 picks a sequence by direction, type 18
	 * uses closeSequence, and other types play the sequence after the current one. Type 20 ignores
	 * directions other than 0 and 1 but still sets state.
	 */
	public final void destroy() {
		if (this.type == 20) {
			if (this.direction == 0) {
				this.view.playSequence(5, 1);
			} else
			if (this.direction == 1) {
				this.view.playSequence(4, 1);
			} 
			this.state = 1;		
			return;
		}
		else if (this.type == 18) {
			this.view.playSequence( this.closeSequence, 1);	
		} else if (this.type == 15) {
			this.view.playSequence(1, 1);
		} else {
			this.view.playSequence(this.view.sequence + 1, 1);
		}
		this.state = 1;  
	}
	
	/**
	 * Only type 66 reacts. The child sequence depends on direction, and projectileHit is set even when
	 * direction is neither 0 nor 1.
	 */
	public final void activateSecondary() {
		if (this.type == 66) {
			if (this.direction == 0) {
				this.childView.playSequence(7, 1);
			} else
			if (this.direction == 1) {
				this.childView.playSequence(3, 1);
			} 
			this.projectileHit = 1;		
		}
	}	

	/**
	 * Releases both sprite copies. The fields keep their references afterwards.
	 */
	public final void releaseViews() {
		if (this.childView != null) {
			this.childView.release();
		}		
		if (this.view != null) {
			this.view.release();
		}
	}  
}
