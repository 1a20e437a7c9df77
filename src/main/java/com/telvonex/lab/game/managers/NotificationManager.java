package com.telvonex.lab.game.managers;

import com.telvonex.lab.Gui;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;

/**
 * Manages and presents all the notifications in the game's UI in a queue.
 * Highest priority notifications are queued to the front with the most recent following behind it.
 * All is described in {@link Notification}
 */

//TODO make the notification this shadowed label
public final class NotificationManager {
    /**
     * Index 0 is the notification on screen; the rest wait ordered by priority, then by arrival.
     */
    private static final Array<Notification> notificationQueue = new Array<>();

    /**
     * Show a new notification and queue it.
     * Will queue it appropriately and show it if it's at the front of the queue.
     * @param notification the notification to show
     */
    public static <N extends Notification> void show (N notification) {
        // Only an empty queue shows at once; otherwise the entry waits until the front is hidden.
        if (notificationQueue.size == 0) {
            notificationQueue.add(notification);
            notification.show();
        }
        else {
            //insert in queue based on priority
            for (int i = notificationQueue.size; i > 0; i--)
                if (i == 1 || notification.getPriority().ordinal() <= notificationQueue.get(i-1).getPriority().ordinal()) {
                    notificationQueue.insert(i, notification);
                    break;
                }
            //a forced notification replaces a non forced one that is currently showing
            if (notification.getPriority() == Priority.Force && notificationQueue.get(0).getPriority() != Priority.Force)
                notificationQueue.first().hide();
        }
    }

    /**
     * Clear the notification queue (also hiding the current showing one)
     * @param immediate true to immediately hide notification, false for animated hide
     */
    public static void clear (boolean immediate) {
        if (notificationQueue.size > 0) {
            Notification notification = notificationQueue.first();
            if (immediate) {
                notification.clear();
                notification.remove();
            }
            else
                notification.hide();
        }

        // Runs before a non-immediate hide finishes fading, so that hide's callback finds the
        // queue empty and shows nothing more.
        notificationQueue.clear();
    }

    //TODO make notifications shadowed labels
    //TODO make the notifications possibly clickable
    /**
     * Notification in the UI
     * Presented in order according to priority and order added (FIFO).
     */
    public static class Notification extends Label {

        private Priority priority;
        private ShowTime showTime;
        public Notification (String text, Priority priority, ShowTime show, LabelStyle labelStyle) {
            super(text, labelStyle);

            this.priority = priority;
            this.showTime = show;
        }

        public Priority getPriority() {
            return priority;
        }

        public void setPriority (Priority priority) {
            this.priority = priority;
        }

        public ShowTime getShowTime() {
            return showTime;
        }

        public void setShowTime(ShowTime showTime) {
            this.showTime = showTime;
        }

        protected final void show () {
            ScreenManager.current().ui.addActor(this);
            setColor(1,1,1,0);
            setWrap(true);

            float offset = Gui.sparsity() - Gui.shadowSize();
            float leftOffset = offset + Gui.sparsity() + Gui.buttonSize();
            setX(leftOffset);
            setWidth(Gdx.graphics.getWidth() - (leftOffset + offset));
            // Width must be set before this, since with wrapping on the preferred height depends
            // on the width.
            setHeight(getPrefHeight());
            setY(Gdx.graphics.getHeight() - Gui.sparsity() - ((Gui.sparsity() + Gui.barThickness()) * 2) - Gui.sparsity() - getHeight());

            SequenceAction sequenceAction = Actions.sequence(
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            onShow();
                        }
                    }),
                    Actions.fadeIn(0.5f)
            );

            // Without a show time the notification stays until hide() or clear(). Otherwise it
            // hides itself after the fade-in plus the delay, e.g. Short: 0.5 + 2 = 2.5 s.
            if (showTime != null)
                sequenceAction.addAction(Actions.delay(showTime.value,
                        Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                hide();
                            }
                        })
                ));

            addAction(sequenceAction);
        }

        public final void hide () {
            // Cancels a pending fade-in or auto-hide so the timer cannot hide it again.
            clearActions();
            addAction(Actions.sequence(
                    Actions.fadeOut(.25f),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // Removed only after the fade, so show() calls made during the fade
                            // queue behind it. The next entry appears only after this one has
                            // faded out, so two never overlap.
                            notificationQueue.removeValue(Notification.this,true);
                            if (notificationQueue.size > 0)
                                notificationQueue.first().show();

                            onHide();
                            remove();
                        }
                    })
            ));
        }

        protected void onShow () {}
        protected void onHide () {}

        @Override
        public void draw(Batch batch, float parentAlpha) {
            // Ignores the parent's alpha, so notifications stay visible while a screen root is
            // faded.
            super.draw(batch, 1);
        }
    }

    /**
     * The queue compares ordinals, so declaration order is priority order.
     */
    public enum Priority {
        /**
         * Low priority that will be queued according to the order of showing.
         */
        Low,
        /**
         * Medium priority that will always be shown before
         * {@link Priority#Low Low priority notifications}
         * and after {@link Priority#Force}.
         */
        Medium,
        /**
         * A forced notification will hide any previous notification and will be shown instead.
         *
         * Notifications that are forced will be queued according to their order of showing.
         * If there is a forced notification and another non forced notification then
         * the forced notification will always be first.
         */
        Force
    }

    /**
     * Is given to a {@link #show(Notification)}
     */
    //this feels too bloated for its good
    //TODO calculate these from the game's average value of reading seconds
    public enum ShowTime {
        /**
         * Seconds, passed to Actions.delay.
         */
        Short (2),
        Medium (4),
        Long (8);

        final float value;
        ShowTime(float val) {value = val;}
    }
}
