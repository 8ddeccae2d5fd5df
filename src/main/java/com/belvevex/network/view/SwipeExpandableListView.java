/*
 * An ExpandableListView that decides, for each gesture, whether a touch drags a SwipeItemLayout
 * row sideways or scrolls the list. onInterceptTouchEvent and onTouchEvent run the same state
 * machine over shared fields. On ACTION_DOWN the row under the finger is picked, and on
 * ACTION_MOVE horizontal travel is compared with touchSlop to start a drag or hand the gesture to
 * the list. On ACTION_UP the row is flung with the tracked velocity. A touch away from an open row
 * closes that row and sets swipeBlocked, which swallows the rest of the gesture, and cancel() ends
 * each gesture while keeping swipeItem.
 */
package com.belvevex.network.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ExpandableListView;

public class SwipeExpandableListView extends ExpandableListView{

    /**
     * Reference point for the active pointer; during a drag it moves to each new position, so
     * dragBy receives only the step since the last event.
     */
    private float downX;

    private float downY;

    /**
     * Row the current or last gesture targets. cancel() leaves it set, so the next ACTION_DOWN can
     * tell whether that row is still open.
     */
    private SwipeItemLayout swipeItem;

    /**
     * True once a horizontal drag has begun on swipeItem.
     */
    private boolean swiping;

    /**
     * True once the list's own handling owns the gesture; later moves then close swipeItem and go
     * straight to super.
     */
    private boolean passToSuper;

    /**
     * Set when an ACTION_DOWN closed an open row; every event up to UP or CANCEL is then consumed
     * and ignored.
     */
    private boolean swipeBlocked;

    /**
     * Obtained lazily on the first event of a gesture and recycled in cancel().
     */
    private VelocityTracker velocityTracker;

    /**
     * -1 means no pointer is tracked.
     */
    private int activePointerId;

    /**
     * Scaled distance a finger must move before a drag starts; it is also taken off the first drag
     * step.
     */
    private int touchSlop;

    private int maxFlingVelocity;

    public SwipeExpandableListView(Context context) {

        this(context, null);

    }

    public SwipeExpandableListView(Context context, AttributeSet attrs) {

        super(context, attrs);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        activePointerId = -1;

        passToSuper = false;
        swiping = false;
        swipeBlocked = false;

    }

    @Override
    public boolean canScrollVertically(int direction) {

        // Reports true while a row is being swiped or is open, or while the gesture is blocked, so
        // a caller asking whether the list can scroll is told yes even when super would say no.
        return swiping || ( swipeItem != null && swipeItem.isOpen() ) || swipeBlocked || super.canScrollVertically(direction);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {

        int action = e.getActionMasked();

        // While blocked, every event is consumed; the closing UP or CANCEL clears the block
        // through cancel() and is consumed too.
        if (swipeBlocked && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }

        if (swipeBlocked) {
            cancel();

            return true;
        }

        // The tracker receives every event, the DOWN included, so that the UP can compute a fling
        // velocity.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                swipeBlocked = false;

                int pointerIndex = 0;
                activePointerId = e.getPointerId(pointerIndex);

                downX = e.getX(pointerIndex);
                downY = e.getY(pointerIndex);

                boolean bNotActChild = true;
                SwipeItemLayout activeSwipeItem = null;
                // Only a SwipeItemLayout counts as a row target; otherwise activeSwipeItem stays
                // null.
                View view = SwipeItemLayout.findSwipeItemAt(this, (int)downX, (int)downY);
                if (view != null && (view instanceof SwipeItemLayout)) {
                    activeSwipeItem = (SwipeItemLayout) view;
                    bNotActChild = false;
                }
                // If the remembered row is open and the touch lands on a different row or on none,
                // the row is closed and the whole gesture is blocked and consumed.
                if (bNotActChild || swipeItem == null || swipeItem != activeSwipeItem) {
                    if (swipeItem != null && swipeItem.isOpen()) {
                        swipeItem.close();
                        swipeItem = null;
                        swipeBlocked = true;

                        return true;
                    }

                    // Otherwise the touched row, possibly null, becomes the target in TAP mode.
                    swipeItem = activeSwipeItem;
                    if (swipeItem != null) {
                        swipeItem.setTouchMode(SwipeItemLayout.TouchMode.TAP);
                    }
                }
                else {
                    if (swipeItem != null) {
                        // Touching the same row while it is still in FLING mode catches it
                        // mid-motion: it switches to DRAG and swiping starts at once.
                        if (swipeItem.getTouchMode() == SwipeItemLayout.TouchMode.FLING) {
                            swipeItem.setTouchMode(SwipeItemLayout.TouchMode.DRAG);
                            swiping = true;
                            bNotActChild = true;
                        } else {
                            swipeItem.setTouchMode(SwipeItemLayout.TouchMode.TAP);
                            // For an open row the parent is also stopped from intercepting; for a
                            // closed row in TAP mode it is not.
                            if (swipeItem.isOpen()) {
                                bNotActChild = true;
                            } else {
                                bNotActChild = false;
                            }
                        }
                    }

                    if (bNotActChild) {
                        ViewParent viewParent = getParent();
                        if (viewParent != null) {
                            viewParent.requestDisallowInterceptTouchEvent(true);
                        }
                    }
                }

                // Unless a drag was caught, super decides, and its answer is kept in passToSuper
                // for the rest of the gesture.
                if (!swiping) {
                    boolean superDecided = super.onInterceptTouchEvent(e);
                    passToSuper = superDecided;
                }
                return swiping || passToSuper;

            case MotionEvent.ACTION_MOVE:

                // Once the list owns the gesture, each move closes swipeItem and goes to super.
                if (passToSuper) {
                    if (swipeItem != null) {
                        swipeItem.close();
                    }
                    return super.onInterceptTouchEvent(e);
                }

                pointerIndex = e.findPointerIndex(activePointerId);
                // The tracked pointer is absent from this event, so the move is ignored.
                if (pointerIndex == -1) {
                    break;
                }

                //移动的距离
                int x = (int) (e.getX(pointerIndex) + 0.5f);
                int y = (int) ((int) e.getY(pointerIndex) + 0.5f);
                float dx = x - downX;
                float dy = y - downY;
                int absDx = (int) Math.abs(dx);
                int absDy = (int) Math.abs(dy);

                if (swipeItem != null) {
                    if (swipeItem.getTouchMode() == SwipeItemLayout.TouchMode.TAP) {
                        // A drag starts only when horizontal travel exceeds touchSlop and is
                        // larger than vertical travel. Example with touchSlop 16: dx 20 and dy 5
                        // start a drag, and the first step becomes 20-16=4, so the row does not
                        // jump by the slop; dx -20 would become -4.
                        if (absDx > touchSlop && absDx > absDy) {
                            swiping = true;
                            swipeItem.setTouchMode(SwipeItemLayout.TouchMode.DRAG);

                            ViewParent viewParent2 = getParent();
                            viewParent2.requestDisallowInterceptTouchEvent(true);
                            if (dx > 0)
                                dx -= touchSlop;
                            else
                                dx += touchSlop;

                        } else {
                            // Not a horizontal drag yet, so super may claim the gesture as a
                            // scroll.
                            passToSuper = super.onInterceptTouchEvent(e);
                        }
                    }

                    // Runs right after a drag starts as well as on later moves; resetting downX
                    // and downY makes each dragBy step incremental.
                    if (swipeItem.getTouchMode() == SwipeItemLayout.TouchMode.DRAG) {
                        downX = x;
                        downY = y;
                        swipeItem.dragBy((int) dx);
                    }
                }
                else {
                    passToSuper = super.onInterceptTouchEvent(e);
                }

                if (passToSuper && swipeItem != null) {
                    swipeItem.close();
                }
                return swiping || passToSuper;

            case MotionEvent.ACTION_CANCEL:

                // CANCEL aborts any drag, lets super see the event, and then resets state; the
                // method then returns false.
                if (swipeItem != null) {
                    swipeItem.cancelDrag();
                }
                super.onInterceptTouchEvent(e);
                cancel();
                break;

            case MotionEvent.ACTION_UP:

                boolean intercepted = true;
                if (swiping && swipeItem != null) {
                    if (swipeItem.getTouchMode() == SwipeItemLayout.TouchMode.DRAG) {
                        VelocityTracker vt = velocityTracker;
                        // The velocity comes out in pixels per second, capped at maxFlingVelocity,
                        // and the tracked pointer's x velocity is passed to fling.
                        vt.computeCurrentVelocity(1000, maxFlingVelocity);

                        int vx = (int) vt.getXVelocity(activePointerId);
                        swipeItem.fling(vx);
                    } else {
                        // Swiping but no longer in DRAG mode, so the UP is not intercepted.
                        intercepted = false;
                    }
                } else {
                    intercepted = super.onInterceptTouchEvent(e);
                }
                cancel();

                return intercepted;

            case MotionEvent.ACTION_POINTER_UP: {

                int pointerIndex1 = e.getActionIndex();

                if (e.getPointerId(pointerIndex1) == activePointerId) {
                    // When the tracked finger lifts, tracking moves to index 1 if it was at index
                    // 0 and otherwise to index 0. The down point moves with it, so the next delta
                    // starts from that finger.
                    int index = pointerIndex1 == 0 ? 1 : 0;
                    activePointerId = e.getPointerId(index);
                    downX = e.getX(index);
                    downY = e.getY(index);
                }

                return super.onInterceptTouchEvent(e);
            }

        }

        return false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {

        int action = e.getActionMasked();
        // pointerIndex starts as the action index, which POINTER_DOWN and POINTER_UP use; MOVE
        // replaces it with the tracked pointer's index.
        int pointerIndex = e.getActionIndex();

        if (swipeBlocked && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }

        if (swipeBlocked) {
            cancel();

            return true;
        }

        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                return super.onTouchEvent(e);

            case MotionEvent.ACTION_MOVE:

                if (passToSuper) {
                    if (swipeItem != null) {
                        swipeItem.close();
                    }
                    return super.onTouchEvent(e);
                }

                pointerIndex = e.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    break;
                }

                //移动的距离
                int x = (int) (e.getX(pointerIndex) + 0.5f);
                int y = (int) ((int) e.getY(pointerIndex) + 0.5f);
                float dx = x - downX;
                float dy = y - downY;
                int absDx = (int) Math.abs(dx);
                int absDy = (int) Math.abs(dy);

                if (swipeItem != null) {
                    if (swipeItem.getTouchMode() == SwipeItemLayout.TouchMode.TAP) {
                        if (absDx > touchSlop && absDx > absDy) {
                            swiping = true;
                            swipeItem.setTouchMode(SwipeItemLayout.TouchMode.DRAG);

                            ViewParent viewParent = getParent();
                            viewParent.requestDisallowInterceptTouchEvent(true);

                            if (dx > 0)
                                dx -= touchSlop;
                            else
                                dx += touchSlop;

                        } else if (absDy > touchSlop) {
                            // Unlike the intercept path, a vertical move past touchSlop hands the
                            // gesture to the list outright rather than asking super.
                            passToSuper = true;
                            super.onTouchEvent(e);
                        }
                    }

                    if (swipeItem.getTouchMode() == SwipeItemLayout.TouchMode.DRAG) {
                        downX = x;
                        downY = y;
                        swipeItem.dragBy((int) dx);
                    }
                } else {
                    passToSuper = super.onTouchEvent(e);
                }

                if (passToSuper && swipeItem != null) {
                    swipeItem.close();
                }
                // Moves are consumed whether or not a drag or a scroll happened.
                return true;

            case MotionEvent.ACTION_CANCEL:
                if (swipeItem != null) {
                    swipeItem.cancelDrag();
                }
                super.onTouchEvent(e);
                cancel();
                return true;

            case MotionEvent.ACTION_UP:

                // Here a swipe that is not in DRAG mode ends with no fling and no call to super.
                if (swiping && swipeItem != null) {
                    if (swipeItem.getTouchMode() == SwipeItemLayout.TouchMode.DRAG) {
                        VelocityTracker vt = velocityTracker;
                        vt.computeCurrentVelocity(1000, maxFlingVelocity);

                        int vx = (int) vt.getXVelocity(activePointerId);
                        swipeItem.fling(vx);
                    }
                }
                else {
                    super.onTouchEvent(e);
                }
                cancel();

                return true;


            case MotionEvent.ACTION_POINTER_DOWN: {

                // A new finger becomes the tracked pointer, and its position becomes the new
                // reference point.
                activePointerId = e.getPointerId(pointerIndex);
                downX = e.getX(pointerIndex);
                downY = e.getY(pointerIndex);

                return super.onTouchEvent(e);
            }

            case MotionEvent.ACTION_POINTER_UP: {

                if (e.getPointerId(pointerIndex) == activePointerId) {
                    int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = e.getPointerId(newPointerIndex);
                    downX = e.getX(newPointerIndex);
                    downY = e.getY(newPointerIndex);
                }

                return super.onTouchEvent(e);
            }

        }

        // Also reached when a MOVE lacks the tracked pointer, so that event is still consumed.
        return true;

    }

    /**
     * Ends the gesture: clears the three flags and the pointer id and recycles the tracker, which
     * the next event obtains again; swipeItem is kept.
     */
    void cancel() {
        passToSuper = false;
        swiping = false;
        swipeBlocked = false;
        activePointerId = -1;

        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

}
