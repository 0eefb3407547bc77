/**
* GameActionThread - 在后台线程中执行耗时任务
*/
public final class GameActionThread extends Thread {

    private GameEngine owner;
    private int action;

    public GameActionThread(GameEngine owner, int action) {
        this.owner = owner;
        this.action = action;
        // Starts a second Thread that wraps this one, so run executes on that thread; this object
        // itself is never started.
        new Thread(this).start();
    }

    public final void run() {

        if (action == 1) {
            owner.startGame();
        } else if (action == 2) {
            owner.loadGame();
        } else if (action == 3) {
            owner.world.loadSprites();
        }
        // Set after the chosen task has finished, so a commandStarted of 3 means the background
        // work is done.
        owner.world.commandStarted = 3; //the next stage
    }
}
