// Stand-in for the Android design library's NavigationView: a scrolling column holding the layout named by
// app:headerLayout and one row per visible item of the menu named by app:menu (attributes in stubs/res); a tap on
// a row goes to the OnNavigationItemSelectedListener. Rows are rebuilt each time the view is attached or shown.
package android.support.design.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.raldanex.driver.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationView extends ScrollView {

    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final LinearLayout column;
    private final Menu menu;
    private final List<View> headers = new ArrayList<>();
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context) {
        this(context, null);
    }

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // android.view.Menu has no public implementation; a PopupMenu's menu is a full one.
        menu = new PopupMenu(context, this).getMenu();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NavigationView);
        int headerLayout = a.getResourceId(R.styleable.NavigationView_headerLayout, 0);
        int menuRes = a.getResourceId(R.styleable.NavigationView_menu, 0);
        a.recycle();
        if (headerLayout != 0) {
            View header = LayoutInflater.from(context).inflate(headerLayout, column, false);
            headers.add(header);
            column.addView(header);
        }
        if (menuRes != 0)
            new MenuInflater(context).inflate(menuRes, menu);
        if (getBackground() == null) {
            TypedArray theme = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            setBackgroundColor(theme.getColor(0, Color.WHITE));
            theme.recycle();
        }
    }

    public Menu getMenu() {
        return menu;
    }

    public View getHeaderView(int index) {
        // An index past the headers throws IndexOutOfBoundsException here, where the library's
        // getHeaderView returns null.
        return headers.get(index);
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        showItems();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == this && visibility == VISIBLE && column != null)
            showItems();
    }

    private void showItems() {
        column.removeViews(headers.size(), column.getChildCount() - headers.size());
        float dp = getResources().getDisplayMetrics().density;
        TypedArray theme = getContext().obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        // Only top-level items become rows, with no checked-state highlight; the library also
        // lists submenu items under headers and marks the checked item.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible())
                continue;
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight((int) (48 * dp));
            row.setPadding((int) (16 * dp), 0, (int) (16 * dp), 0);
            row.setCompoundDrawablePadding((int) (32 * dp));
            Drawable icon = item.getIcon();
            if (icon != null) {
                icon.setBounds(0, 0, (int) (24 * dp), (int) (24 * dp));
                row.setCompoundDrawablesRelative(icon, null, null, null);
            }
            row.setBackground(theme.getDrawable(0));
            row.setEnabled(item.isEnabled());
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onNavigationItemSelected(item);
                }
            });
            column.addView(row);
        }
        theme.recycle();
    }
}
