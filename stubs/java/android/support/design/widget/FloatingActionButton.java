// Stand-in for the Android design library's FloatingActionButton: an ImageButton on a round background in the
// theme's accent colour, darker while pressed.
package android.support.design.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray theme = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(theme.getColor(0, Color.rgb(0xFF, 0x40, 0x81)));
        theme.recycle();
        // Unlike the design library's button, no elevation or shadow is set and no backgroundTint
        // or fabSize attribute is read.
        setBackground(new RippleDrawable(ColorStateList.valueOf(0x66000000), circle, null));
    }
}
