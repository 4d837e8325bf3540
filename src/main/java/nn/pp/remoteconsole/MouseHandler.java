/*
 * Base for mouse input handling. Events from the console panel enter through dispatchMouse, which
 * lets a drag tracker claim drag events and passes everything else to the subclass's handleMouse.
 * getButtonState keeps a running button mask, delegating to MouseButtonMapper when Java 1.4
 * features exist and otherwise deriving the mask from the event modifiers.
 */
package nn.pp.remoteconsole;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public abstract class MouseHandler implements ActionListener {

    protected Point lastPosition = new Point(0, 0);
    protected MouseTarget mouseTarget = null;
    protected Component component;
    private DragTracker dragger = null;
    /**
     * Running mask of held buttons (0x1 left, 0x2 middle, 0x4 right in the fallback path);
     * resetButtons clears it.
     */
    private int buttonState = 0;
    private MouseButtonMapper buttonMapper = null;

    public abstract boolean isActive();

    public abstract void onHardKeyPress();

    public abstract int getButtonMask();

    /**
     * True when the handler can sync the remote pointer; the console enables its sync button and
     * menu items only then.
     */
    public abstract boolean supportsSync();

    protected abstract void handleMouse(MouseEvent e);

    public MouseHandler(Component component) {

        this.component = component;

        // Drag tracking and button mapping exist only with Java 1.4 features; without them
        // dispatchMouse always calls handleMouse and getButtonState uses the modifier fallback.
        if (Platform.current().hasJava14Features()) {
            dragger = new DragTracker();
            buttonMapper = new MouseButtonMapper();
        }
    }

    /**
     * The dragger gets the same target so that tracked drags reach it too.
     */
    public void setMouseTarget(MouseTarget mouseTarget) {
        this.mouseTarget = mouseTarget;

        if (dragger != null)
            dragger.setTarget(mouseTarget);
    }

    public void resetButtons() {
        buttonState = 0;
    }

    public int getButtonState(AWTEvent event) {

        MouseEvent mouseEvent = (MouseEvent) event;
        int newButtonState = 0;

        if (null != buttonMapper) {
            newButtonState = buttonMapper.buttonMask(mouseEvent, buttonState);
            buttonState = newButtonState;
        } else {
            // fallback when Java 1.4 features are unavailable
            int modifiers = mouseEvent.getModifiers();

            // Only one button is reported, checked in the order left, right, middle; left and
            // right held together give 0x1. A press stores this value, a release clears
            // everything, and moves or drags return the stored state unchanged.
            if ((modifiers & InputEvent.BUTTON1_MASK) != 0)
                newButtonState = 0x1;
            else if ((modifiers & InputEvent.BUTTON3_MASK) != 0)
                newButtonState = 0x4;
            else if ((modifiers & InputEvent.BUTTON2_MASK) != 0)
                newButtonState = 0x2;

            if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
                buttonState = newButtonState;
            } else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED) {
                newButtonState = buttonState = 0;
            }

        }
        return buttonState;
    }

    /**
     * When track returns true the event was handled as a drag, and handleMouse is skipped.
     */
    public void dispatchMouse(MouseEvent me) {
        // if dragger is present, pass event through it for dragging analysis
        if (dragger != null && dragger.track(me, getButtonMask())) {
            // drag event
        } else {
            handleMouse(me);
        }
    }

    public abstract void actionPerformed(ActionEvent e);

}
