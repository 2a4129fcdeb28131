/*
 * Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.ShowcaseConfig. Only the member the app
 * calls: setDelay, the time a MaterialShowcaseSequence waits before showing each item.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    long delay;

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
