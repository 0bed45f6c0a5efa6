package galritor.zeno.vfe_stem_app.views.TimerView;

/**
 * The view does not stop its own timer. Implementers call stop().
 */
public interface TimerViewCallback {
    /**
     * Called when the stop-button on the timerview is pressed.
     */
    void onStopPressed();
}
