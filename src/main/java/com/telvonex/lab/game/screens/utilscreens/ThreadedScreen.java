/*
 * Loading overlay that runs doTask on a separate thread while the render thread shows a
 * description and status label. Each update checks whether the thread is no longer alive and, if
 * so, calls onComplete once with its result. It then drains the progress the worker published and
 * refreshes the label. Progress uses two queues swapped under a lock, so the worker keeps adding
 * to one while the render thread drains the other.
 */
package com.telvonex.lab.game.screens.utilscreens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.CustomActions;
import com.telvonex.lab.game.managers.ScreenManager;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.input.GestureDetector;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Queue;

public abstract class ThreadedScreen<Progress, Result> extends OverlayScreen {

    private final Label loadingLabel = new Label("", Gui.skin());
    private final Queue<Progress> progressQueue1 = new Queue<Progress>(1);
    private final Queue<Progress> progressQueue2 = new Queue<Progress>(1);
    /**
     * The queue the worker currently appends to; both queues are guarded by progressQueue1's
     * monitor.
     */
    private volatile Queue<Progress>  progressAdd        = progressQueue1;
    private volatile Result result = null;
    private volatile String desc = null;
    private boolean completeFlag = false;
    private Action wobbleAction = null;

    private final Thread mThread = new Thread() {
        @Override
        public void run() {
            result = doTask();
        }
    };

    protected ThreadedScreen(ScreenManager.UIScreen parent) {
        super(parent);
    }

    @Override
    protected void buildUI() {
        GdxUtils.centerXY(loadingLabel);
        ui.addActor(loadingLabel);
    }

    @Override
    public void show() {
        super.show();
        // The worker thread starts only when the screen is shown.
        mThread.start();
    }

    @Override
    protected InputProcessor getInputProcessor() {
        return new InputMultiplexer(super.getInputProcessor(), new GestureDetector(new GestureDetector.GestureAdapter() {
            @Override
            public boolean tap(float x, float y, int count, int button) {
                // Removing the previous wobble and recentering first keeps repeated taps from
                // stacking offsets.
                loadingLabel.removeAction(wobbleAction);
                GdxUtils.centerXY(loadingLabel);
                wobbleAction = CustomActions.ActorActions.wobble(0.3f, Gui.getScale() / 4, Gui.getScale() / 20);
                loadingLabel.addAction(wobbleAction);
                // Returning false leaves the tap unconsumed.
                return false;
            }
        }));
    }

    protected void onComplete(final Result result) {
        // DO NOTHING
    }

    protected abstract Result doTask();

    protected void onProgress(final Progress progress) {}

    public void setDesc(final String desc) {
        this.desc = desc;
    }

    protected String getStatus() {
        return "";
    }

    private void updateLabel() {
        final float initialX = loadingLabel.getX();
        final float initialY = loadingLabel.getY();
        final float initialRight = initialX + loadingLabel.getWidth();
        final float initialTop = initialY + loadingLabel.getHeight();
        // For example, the description Loading Assets with status 42% reads "Loading Assets...
        // 42%".
        loadingLabel.setText(desc == null ? "" : desc + "... " + getStatus());
        loadingLabel.pack();
        // Recentering within the old bounds keeps the text centered as its width changes.
        GdxUtils.centerXY(loadingLabel, initialX, initialRight, initialY, initialTop);
    }

    @Override
    protected void update(float delta) {
        super.update(delta);

        if (!mThread.isAlive() && !completeFlag) {
            onComplete(result);
            completeFlag = true;
        }

        final Queue<Progress> progress;

        synchronized (progressQueue1) {
            progress = progressAdd;
            progressAdd = progressAdd == progressQueue1 ? progressQueue2 : progressQueue1;
        }

        // Drained outside the lock, since publishProgress now targets the other queue.
        while(!progress.isEmpty()) {
            onProgress(progress.first());
            progress.removeFirst();
        }

        updateLabel();
    }

    protected final void publishProgress(final Progress progress) {
        synchronized (progressQueue1) {
            progressAdd.addLast(progress);
        }
    }

    @Override
    public void dispose() {
        // Interrupting only sets the thread's flag; doTask stops early only if it checks that flag
        // or blocks on an interruptible call.
        mThread.interrupt();
        super.dispose();
    }

    @Override
    public String toString() {
        return super.toString() + " [" + getStatus() + "]";
    }
}
