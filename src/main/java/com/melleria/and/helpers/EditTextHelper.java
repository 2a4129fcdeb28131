/*
 * Tints an EditText's text cursor by reaching into private TextView and editor fields through
 * reflection. It reads the cursor drawable resource id, then loads that drawable and applies a
 * color filter to it. Finally it stores the tinted drawable in the editor's cursor drawable array.
 */
package com.melleria.and.helpers;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Field;

public class EditTextHelper {
    private static final String TAG = "EditTextHelper";

    @SuppressWarnings("JavaReflectionMemberAccess")
    public static void setCursorColor(EditText editText, int color) {
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            // setAccessible is needed because the field is private. If the field does not exist on
            // the running platform, getDeclaredField throws and the catch below ends the method.
            field.setAccessible(true);
            int drawableResId = field.getInt(editText);

            // Get the drawable and set a color filter
            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), drawableResId);
            if (drawable != null) {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            // The editor field takes an array, so the same tinted drawable fills both slots. If
            // loading returned null, both entries are null.
            Drawable[] drawables = {drawable, drawable};

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);

            if (editor != null) {
                // Set the drawables
                field = editor.getClass().getDeclaredField("mCursorDrawable");
                field.setAccessible(true);
                field.set(editor, drawables);
            }
        } catch (Exception e) {
            // Any reflection failure is only logged as a warning. The cursor then keeps its
            // default look and the caller never sees an exception.
            Log.w(TAG, "-> ", e);
        }
    }

}
