public final class KeyedNode {
    public KeyedNode left;
    public KeyedNode right;
    public final int originX;
    public final int originY;
    public final int width;
    public final int height;
    private int key;
    private Object value;
    private KeyedNode nextInChain;

    public KeyedNode(int i) {
        this(i, 0, 0, 0);
    }

    public KeyedNode(int originX, int originY) {
        this(originX, originY, 0, 0);
    }

    public KeyedNode(int originX, int originY, int width) {
        this(originX, originY, width, 0);
    }

    public KeyedNode(int originX, int originY, int width, int height) {
        this.left = null;
        this.right = null;
        this.key = 0;
        this.value = null;
        this.nextInChain = null;
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
    }

    public final Object getValue(int i) {
        KeyedNode chain = this;
        while (i != chain.key) {
            if (chain.nextInChain == null) {
                return null;
            }
            chain = chain.nextInChain;
        }
        return chain.value;
    }

    public final KeyedNode put(int i, Object obj) {
        if (this.key != 0 && i != this.key) {
            if (this.nextInChain == null) {
                this.nextInChain = new KeyedNode(0);
            }
            this.nextInChain.put(i, obj);
        } else {
            this.key = i;
            this.value = obj;
        }
        return this;
    }

    public final String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("<");
        stringBuffer.append(this.originX);
        stringBuffer.append("|[");
        stringBuffer.append(this.originY);
        stringBuffer.append(",");
        stringBuffer.append(this.width);
        stringBuffer.append(",");
        stringBuffer.append(this.height);
        stringBuffer.append("]");
        KeyedNode chain = this;
        while (chain != null) {
            if (chain.key != 0) {
                stringBuffer.append("|");
                stringBuffer.append(chain.key);
                stringBuffer.append(":");
                stringBuffer.append(chain.value);
            }
            chain = chain.nextInChain;
        }
        stringBuffer.append(">");
        return stringBuffer.toString();
    }
}
