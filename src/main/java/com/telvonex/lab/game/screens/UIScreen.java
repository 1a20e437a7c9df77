package com.telvonex.lab.game.screens;

import com.telvonex.lab.Config;
import com.telvonex.lab.LabRun;
import com.telvonex.lab.game.Achievement;
import com.telvonex.utils.LoadState;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.ScreenAdapter;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * a {@link ScreenAdapter} of {@link LabRun}, to be used as a starting point of any ui screen
 * {@link #buildUI()} is only called on first time screen is requested
 * {@link #render(float)} is final and shouldn't be overwritten
 */
public abstract class UIScreen extends ScreenAdapter
{
    public final Stage ui = new Stage();
    private boolean UIBuilt = false;
    private float tempC = -1f;

    protected final UIScreen instance = this;

    public final UIScreen prev;
    private final boolean renderPrev;

    /**
     * if a ui screen is being instantiated inside another ui screen and the other screen should be rendered
     * when this ui screen is rendered, you may supply that screen to this field and make sure you pass
     * {@code true} to {@code renderPrev}
     * the {@code prev} screen is not necessarily the previous screen being set before this one became active!
     * @param prev the screen to render under this one
     * @param renderPrev whether or not to render the supplied {@code prev}
     */
    public UIScreen(UIScreen prev, boolean renderPrev)
    {
        this.prev = prev;
        this.renderPrev = renderPrev;
    }

    protected UIScreen(UIScreen prev)
    {
        this(prev, false);
    }

    /**
     * builds ui
     * this is only called on the first time this screen is shown
     */
    protected abstract void buildUI();

    /**
     * should be overwritten to add any custom features
     * remember to call {@code super.update(float)} or {@link #ui} will not act
     */
    protected void update(float delta)
    {
        ui.act(delta);
    }

    /**
     * should be overwritten to add any custom different rendering features
     * called under {@link #ui}
     * @param delta a passed game cycle
     */
    protected void renderUnder(float delta)
    {

    }

    /**
     * should be overwritten to add any custom different rendering features
     * called above {@link #ui}
     * @param delta a passed game cycle
     */
    protected void renderAbove(float delta)
    {

    }

    protected InputProcessor getInputProcessor()
    {
        return ui;
    }

    @Override
    public final void render(float delta)
    {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // a long frame is clamped to 0.075 seconds, about 13 fps, so one slow frame cannot advance
        // things by a large step
        if (delta > 0.075f) delta = 0.075f; //minimum 13 fps

        // prev is drawn first so it lies underneath, and its own render also clears the screen and
        // runs its update, so it keeps acting while covered
        if (prev != null && renderPrev) prev.render(delta);
        renderUnder(delta);

        // debug borders are limited to the active screen so screens drawn beneath do not show them
        ui.setDebugAll(Config.drawDebug && LabRun.instance.getScreen() == this);
        ui.draw();

        renderAbove(delta);
        // achievements are drawn and advanced only once loading has finished, once per frame, by
        // the bottom screen of a renderPrev chain
        if (LabRun.getLoadState() == LoadState.LOADED && (prev == null || !renderPrev))
        {
            Achievement.draw();
            Achievement.update(delta);
        }

        // update runs after drawing, so each frame shows the state left by the previous act
        update(delta);
    }

    @Override
    public void show()
    {
        if (!UIBuilt)
        {
            buildUI();
            // a zero-length act right after building lets actors that position themselves in act
            // be laid out before the first draw
            update(0);
            UIBuilt = true;
        }
        // input is handed over on every show, not only the first
        Gdx.input.setInputProcessor(getInputProcessor());
    }

    @Override
    public void dispose()
    {
        ui.dispose();
    }
}
