/*
 * Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.IShowcaseListener (the library is not
 * on Maven Central): called when a showcase view is shown and when it is dismissed.
 */
package uk.co.deanwild.materialshowcaseview;

public interface IShowcaseListener {
    void onShowcaseDisplayed(MaterialShowcaseView showcaseView);

    void onShowcaseDismissed(MaterialShowcaseView showcaseView);
}
