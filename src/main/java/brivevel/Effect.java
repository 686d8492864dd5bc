/*
 * Short sprite animations kept in a fixed pool on the scene and chained by byte indices. spawn
 * moves a free node to the live tail, update advances and draws it, and a node whose frames have
 * run out returns to the free list.
 */
package brivevel;

/**
 * Pooled effect node in owner.effects. freeEffect heads the free list and lastEffect is the tail
 * of the live list.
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

    /**
     * Removes this node from the live list, pulling lastEffect back when it was the tail, then
     * pushes it onto the head of the free list.
     */
    private void unlink() {
        if (this.prev != -1) {
        	owner.effects[this.prev].next = next;
        }

        if (this.next != -1) {
        	owner.effects[this.next].prev = prev;
        } else {
            owner.lastEffect = prev;
        }

        this.next = owner.freeEffect;
        owner.freeEffect = index;
    }

    private void draw() {
    	// Positions are tenths of a pixel and the sprite is centred on them. Each frame shows for
    	// two updates, so kind 1 at frame 4 reads source x 156 + 2 * 19 = 194.
    	Painter.drawImageClipped(owner.graphics, GameScene.effectImage, FRAME_DATA[this.kind * 5] + (this.frame >> 1) * FRAME_DATA[this.kind * 5 + 2], FRAME_DATA[this.kind * 5 + 1], (this.posX / 10 - (FRAME_DATA[this.kind * 5 + 2] >> 1)), (this.posY / 10 - (FRAME_DATA[this.kind * 5 + 3] >> 1)), FRAME_DATA[this.kind * 5 + 2], FRAME_DATA[this.kind * 5 + 3]);
    }

    static void spawn(GameScene owner, byte kind, boolean looping, short x, short y) {
        // With an empty pool the request is dropped and nothing is spawned.
        if (owner.freeEffect != -1) {
            Effect effect = owner.effects[owner.freeEffect];
            owner.freeEffect = effect.next;
            if (owner.lastEffect != -1) {
            	owner.effects[owner.lastEffect].next = effect.index;
            }

            effect.prev = owner.lastEffect;
            effect.next = -1;
            owner.lastEffect = effect.index;
            effect.kind = kind;
            effect.looping = looping;
            effect.frame = 0;
            effect.posX = x;
            effect.posY = y;
        }
    }

    final void update() {
        if (this.looping) {
            this.posY++;
        }

        // frame rises before the test, so kind 0, with 6 frames, unlinks on its 12th update, when
        // 12 / 2 reaches 6.
        if (++this.frame / 2 >= FRAME_DATA[this.kind * 5 + 4]) {
            this.unlink();
        } else {
            this.draw();
        }
    }
}
