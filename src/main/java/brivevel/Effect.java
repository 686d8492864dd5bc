package brivevel;

/**
 * Pooled effect node in owner.bullets. effectIndex heads the free list and counter is the tail of
 * the live list.
 */
public final class Effect { 
	// 每组5个数据：源图x, 源图y, 帧宽, 帧高, 帧数
	static final short[] FRAME_DATA = new short[] { 
		0  ,0 ,26,26,6, 
		156,0 ,19,16,3, 
	};
	
	
	GameScene owner;
	byte prev,next;
	byte index,kind,frame;
    short posX,posY;
    boolean looping;
    
    public Effect(GameScene owner, byte index) {
        super();
        this.owner = owner;
        this.index = index;
    }

    private void unlink() {
        if (this.prev != -1) {
        	owner.bullets[this.prev].next = next;
        }

        if (this.next != -1) {
        	owner.bullets[this.next].prev = prev;
        } else {
            owner.counter = prev;
        }

        this.next = owner.effectIndex;
        owner.effectIndex = index;
    }

    private void draw() {
    	Painter.drawImageClipped(owner.graphics, GameScene.panel, FRAME_DATA[this.kind * 5] + (this.frame >> 1) * FRAME_DATA[this.kind * 5 + 2], FRAME_DATA[this.kind * 5 + 1], (this.posX / 10 - (FRAME_DATA[this.kind * 5 + 2] >> 1)), (this.posY / 10 - (FRAME_DATA[this.kind * 5 + 3] >> 1)), FRAME_DATA[this.kind * 5 + 2], FRAME_DATA[this.kind * 5 + 3]);
    }

    static void spawn(GameScene owner, byte kind, boolean looping, short x, short y) {
        // When the pool is empty the effect is silently dropped.
        if (owner.effectIndex != -1) {
            Effect effect = owner.bullets[owner.effectIndex];
            owner.effectIndex = effect.next;
            if (owner.counter != -1) {
            	owner.bullets[owner.counter].next = effect.index;
            }

            effect.prev = owner.counter;
            effect.next = -1;
            owner.counter = effect.index;
            effect.kind = kind;
            effect.looping = looping;
            effect.frame = 0;
            effect.posX = x;
            effect.posY = y;
        }
    }

    final void update() {
        if (this.looping) {
            // Looping effects drift down one tenth-pixel per update.
            this.posY++;
        }

        // Each frame is shown for two updates, so kind 0 (6 frames) is unlinked on its 12th
        // update.
        if (++this.frame / 2 >= FRAME_DATA[this.kind * 5 + 4]) {
            this.unlink();
        } else {
            this.draw();
        }
    }
}
