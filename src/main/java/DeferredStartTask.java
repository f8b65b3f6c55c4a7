final class DeferredStartTask implements Runnable {

    private final MainCanvas owner;

    DeferredStartTask(MainCanvas canvas) {
        this.owner = canvas;
    }

    public final void run() {
        this.owner.hidden = true;
        this.owner.pauseSong();
    }

}
