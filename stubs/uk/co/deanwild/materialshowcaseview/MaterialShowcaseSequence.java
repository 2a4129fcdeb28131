/*
 * Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence: shows its
 * items one after the other, each after the config's delay, the next once the previous is dismissed, and tells
 * the item-dismissed listener which item (and its position) was dismissed.
 */
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MaterialShowcaseSequence {
    private final List<MaterialShowcaseView> items = new ArrayList<>();
    private ShowcaseConfig config = new ShowcaseConfig();
    private OnSequenceItemDismissedListener onItemDismissedListener;

    public MaterialShowcaseSequence(Activity activity) {
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public void addSequenceItem(MaterialShowcaseView sequenceItem) {
        items.add(sequenceItem);
    }

    public void setOnItemDismissedListener(OnSequenceItemDismissedListener listener) {
        onItemDismissedListener = listener;
    }

    public void start() {
        show(0);
    }

    private void show(final int position) {
        if (position >= items.size()) {
            return;
        }
        final MaterialShowcaseView item = items.get(position);
        item.setOnDismissed(() -> {
            if (onItemDismissedListener != null) {
                onItemDismissedListener.onDismiss(item, position);
            }
            show(position + 1);
        });
        if (config.delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(item::show, config.delay);
        } else {
            item.show();
        }
    }

    public interface OnSequenceItemDismissedListener {
        void onDismiss(MaterialShowcaseView itemView, int position);
    }
}
