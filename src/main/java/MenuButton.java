import app.lookup.Renderable;

/**
 * <p>Description: 带有精灵的菜单按钮</p>
 */
public final class MenuButton implements Renderable {
	public Sprite2 view,childView;
	public int anchor;
	public int type;
	public int lastX;
	public int direction;
	public int state;
	public int ticks;
	public long timestamp;
	public int posX;
	public int posY;
	public int finished;	
	boolean dirty;
	int pendingCount;	
	public byte kind;
	public boolean enabled;
	public byte subKind;
	public boolean pressed;
	public boolean hovered;
	public boolean selectedFlag;
	public byte alignX;
	public byte alignY;
	public byte anchorMode;
	public int index;
	public byte weight;
	public int widthHint;
	public int heightHint;
	public int zOrder;

	public byte closeCode;

	static int idCounter;

	public MenuButton(Sprite2 source, int type) {
		this.view = new Sprite2(source);
		this.state = 0;
		this.type = type;
		this.direction = 1;
		if (this.type == 20) {
			this.childView = new Sprite2(this.view);  //一个精灵类的克隆
			this.childView.playSequence(6, 0);
			this.childView.setVisible(false);
		} else if (this.type == 66) {
			this.childView = new Sprite2(this.view);  //一个精灵类的克隆
			this.childView.playSequence(0, 0);
			this.childView.setVisible(false);
		}
	}

	public final void toggleDirection() {
		this.direction = -this.direction;
	}

	/**
	 * Plays a closing sequence and sets state to 1. Type 20 picks a sequence by direction, type 18
	 * uses closeCode, and other types play the sequence after the current one. Type 20 ignores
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
			this.view.playSequence( this.closeCode, 1);	
		} else if (this.type == 15) {
			this.view.playSequence(1, 1);
		} else {
			this.view.playSequence(this.view.sequence + 1, 1);
		}
		this.state = 1;  
	}
	
	/**
	 * Only type 66 reacts. The child sequence depends on direction, and finished is set even when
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
			this.finished = 1;		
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
