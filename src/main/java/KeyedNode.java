public final class KeyedNode {
    public KeyedNode left;
    public KeyedNode right;
    public final int opcode;
    public final int arg;
    public final int arg2;
    public final int arg3;
    private int key;
    private Object value;
    private KeyedNode nextInChain;

    public KeyedNode(int opcode) {
        this(opcode, 0, 0, 0);
    }

    public KeyedNode(int opcode, int arg) {
        this(opcode, arg, 0, 0);
    }

    public KeyedNode(int opcode, int arg, int arg2) {
        this(opcode, arg, arg2, 0);
    }

    public KeyedNode(int opcode, int arg, int arg2, int arg3) {
        this.left = null;
        this.right = null;
        this.key = 0;
        this.value = null;
        this.nextInChain = null;
        this.opcode = opcode;
        this.arg = arg;
        this.arg2 = arg2;
        this.arg3 = arg3;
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
        stringBuffer.append(this.opcode);
        stringBuffer.append("|[");
        stringBuffer.append(this.arg);
        stringBuffer.append(",");
        stringBuffer.append(this.arg2);
        stringBuffer.append(",");
        stringBuffer.append(this.arg3);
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
