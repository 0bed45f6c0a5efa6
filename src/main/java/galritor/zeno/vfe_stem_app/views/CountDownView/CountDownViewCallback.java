package galritor.zeno.vfe_stem_app.views.CountDownView;

/**
 * Both methods are called from the CountDownTimer callbacks that startCountDownView() sets up.
 */
public interface CountDownViewCallback {

    /**
     * Is fired when there are still 750 ms left in the countdown
     */
    void onCountDownViewAnimation750msleft();

    /**
     * Is fired when the Countdown timer is done
     */
    void onCountDownViewAnimationFinished();
}
