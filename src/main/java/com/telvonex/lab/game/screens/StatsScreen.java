/*
 * Shows two pages of player statistics, each rebuilt into one table inside a scroll pane whenever
 * the page changes. The samples page is a grid of latest, best and total values per shown stat,
 * with distances converted to metres. The deaths page lists how often each deadly obstacle has
 * killed the player and highlights the latest killer. Every page change unlocks the check-stats
 * achievement, and building the screen makes the previous screen invisible.
 */
package com.telvonex.lab.game.screens;

import com.telvonex.gdxutils.GdxUtils;
import com.telvonex.lab.Gui;
import com.telvonex.lab.game.Achievement;
import com.telvonex.lab.game.Gamemode;
import com.telvonex.lab.game.Stats;
import com.telvonex.lab.game.managers.EntityManager;
import com.telvonex.lab.game.managers.EntityManager.Obstacle;
import com.telvonex.lab.game.screens.utilscreens.PagesScreen;
import com.telvonex.utils.Utils;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;

public final class StatsScreen extends PagesScreen {

    /**
     * Computed once when the class loads, so Gui must already return its final sparsity by then.
     */
    private final static float SPACE = Gui.sparsity() * 2f;
    private final static float SPACE_LARGE = Gui.sparsity() * 4f;

    private final Table contentTable;
    private final ScrollPane tableScrollPane;
    private final Label.LabelStyle headerStyle, valueStyle;

    /**
     * Unitless stats show the whole part, truncated by the cast, so 7.9 becomes "7", and zero
     * shows as "none". Stats with a measure are rounded to one decimal by Utils.round and followed
     * by the measure's text. The centred, horizontally expanding cell is returned so callers can
     * add spacing.
     */
    private static Cell<Label> addStatCell(Table table, Stats.SampleStat stat, float value, Label.LabelStyle style) {
        return table.add(
                new Label(
                        "" + ((stat.measure == Stats.Measure.none)
                              ? ((value == 0f)? "none": (long) value)
                              : ("" + Utils.round(value, 1) + stat.measure)),
                        style
                )
        ).center().expandX();
    }

    public StatsScreen(MainMenuScreen menuScreen){
        super(menuScreen, Pages.values().length, Gui.instance().labelStyles.notesTitleStyle, Gui.instance().labelStyles.notesBodyStyle);
        this.contentTable = new Table();
        this.tableScrollPane = new ScrollPane(this.contentTable);
        this.headerStyle = bodyStyle;
        this.valueStyle = bodyStyle;
        setPage(0);
    }

    @Override
    public void buildUI() {
        // Sets the previous screen's root alpha to zero so it does not show behind this one.
        this.prev.ui.getRoot().getColor().a = 0f;
        this.contentTable.center();
        ui.addActor(this.tableScrollPane);
        super.buildUI();
        ui.addActor(Gui.Buttons.back);
    }

    @Override
    public void setPage(int index) {
        // The superclass runs first so getPageIndex below already returns the new page.
        super.setPage(index);
        // Runs on every page change, including the first page set by the constructor.
        Achievement.checkStats.unlock();
        this.contentTable.clear(); // Clear previous
        if (Pages.values()[getPageIndex()] == Pages.deaths) {
            // The deaths page uses a fixed width in scale units rather than its preferred width.
            this.contentTable.setWidth(Gui.getScale() * 35.5f);
            float killCount;
            for (Obstacle.ObstacleType obstacleType : EntityManager.Obstacle.ObstacleType.values()) {
                killCount = Stats.killedBy.get(obstacleType);
                // A death-type obstacle gets a row if it has killed the player at least once. It
                // also gets one if it has an eDesc and is neither lightningBolt nor outOfBounds,
                // so those two appear only after they have caused a death.
                if (
                        obstacleType.damageType == Obstacle.DamageType.death &&
                        (killCount > 0
                            || (
                                    obstacleType.eDesc != null
                                    && obstacleType != Obstacle.ObstacleType.lightningBolt
                                    && obstacleType != Obstacle.ObstacleType.outOfBounds
                                )
                        )
                ) {
                    Label name = new Label(((obstacleType == Obstacle.ObstacleType.outOfBounds)? "Got ": "") + obstacleType.deathDesc((int) killCount), this.headerStyle);
                    // Counts 0, 1 and 2 become words; larger counts print the stored value
                    // followed by "times".
                    Label value = new Label(
                            " " + ((killCount == 0f)? "never": (killCount == 1f)? "once": (killCount == 2f)? "twice": (Stats.killedBy.get(obstacleType) + " times")),
                            this.valueStyle
                    );
                    if (obstacleType == Stats.SampleStat.getLatestKiller()) {
                        name.setColor(Color.YELLOW);
                    }
                    // The value copies the name's colour, so the whole row turns yellow for the
                    // latest killer.
                    value.setColor(name.getColor());
                    this.contentTable.add(name).left().expandX();
                    this.contentTable.add(value).right().expandX().row();
                }
            }
        } else {
            Stats.SampleStat stat;
            float latest, best, total;
            // Header row: an empty corner cell, then the three column titles.
            this.contentTable.add().spaceBottom(SPACE).spaceRight(SPACE_LARGE);
            this.contentTable.add(new Label("Latest Sample", this.headerStyle)).spaceBottom(SPACE).spaceRight(SPACE);
            this.contentTable.add(new Label("Best Sample", this.headerStyle)).spaceBottom(SPACE).spaceRight(SPACE_LARGE);
            this.contentTable.add(new Label("Total", this.headerStyle)).spaceBottom(SPACE).row();
            // The ID row has only latest and best cells, with no total.
            this.contentTable.add(new Label("Sample ID", this.headerStyle)).left().expandX().spaceBottom(SPACE).spaceRight(SPACE_LARGE);
            this.contentTable.add(new Label(Stats.SampleStat.getLatestSampleID(), this.valueStyle)).spaceBottom(SPACE).spaceRight(SPACE);
            this.contentTable.add(new Label(Stats.SampleStat.getBestSampleID(), this.valueStyle)).spaceBottom(SPACE).spaceRight(SPACE_LARGE).row();
            for (int i = 0; i < Stats.SampleStat.values().length; i++) {
                stat = Stats.SampleStat.values()[i];
                // Only stats flagged show that also have a measure are listed.
                if (stat.show && stat.measure != null) {
                    latest = Stats.SampleStat.getLatest(stat);
                    best = Stats.SampleStat.getBest(stat);
                    total = Stats.SampleStat.getTotal(stat);
                    if (stat.measure == Stats.Measure.distance) {
                        latest = Gamemode.AbsoluteToMeter(latest);
                        best = Gamemode.AbsoluteToMeter(best);
                        total = Gamemode.AbsoluteToMeter(total);
                    }
                    this.contentTable.add(new Label(stat.desc, this.headerStyle)).left().expandX().spaceRight(SPACE_LARGE);
                    StatsScreen.addStatCell(this.contentTable, stat, latest, this.valueStyle).spaceRight(SPACE);
                    StatsScreen.addStatCell(this.contentTable, stat, best, this.valueStyle).spaceRight(SPACE_LARGE);
                    // bounceCombo shows no total; an empty cell keeps the row's cell count in line
                    // with the other rows.
                    if (stat != Stats.SampleStat.bounceCombo)
                        StatsScreen.addStatCell(this.contentTable, stat, total, this.valueStyle);
                    else
                        this.contentTable.add();
                    this.contentTable.row();
                }
            }
            // The samples page sizes to its content, while the deaths page keeps its fixed width.
            this.contentTable.setWidth(this.contentTable.getPrefWidth());
        }
        this.contentTable.setHeight(this.contentTable.getPrefHeight());
        // Puts the vertical scroll bar on the right side.
        this.tableScrollPane.setScrollBarPositions(false, true);
        this.tableScrollPane.setWidth(this.contentTable.getWidth() + 1f);
        // Leaves the same margin at top and bottom: the gap from the title's y to the screen top
        // plus one sparsity, doubled. For example, with screen height 1000, title at 900 and
        // sparsity 10, the height is 1000 − (100 + 10) × 2 = 780.
        this.tableScrollPane.setHeight(
                Gdx.graphics.getHeight() -
                (
                    (Gdx.graphics.getHeight() - this.title.getY()) + Gui.sparsity()
                ) * 2f
        );
        GdxUtils.centerXY(this.tableScrollPane);
    }

    @Override
    protected String title(int index) {
        String title;
        // Titles come from the page's enum value; the default case, which neither value reaches,
        // would give a bare colon.
        switch (Pages.values()[index]) {
            case samples:
                title = "Sample Stats";
                break;
            case deaths:
                title= "Sample Deaths";
                break;
            default:
                title= "";
                break;
        }
        return title + ":";
    }

    /**
     * Declaration order sets the page order and the page count passed to the superclass.
     */
    public enum Pages {
        samples, deaths
    }
}
