package galritor.zeno.vfe_stem_app.views.CircularButton;

/**
 * Receives per-tick progress ratios and the finish signal from CircularButton's animation.
 */
public interface CircularButtonCallback {
    void onCircularButtonAnimationTick(float ratio);
    void onCircularButtonAnimationFinished();
}
