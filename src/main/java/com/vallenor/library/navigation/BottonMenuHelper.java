package com.vallenor.library.navigation;

import android.content.res.ColorStateList;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenor.library.ChurchActivity;
import com.vallenor.library.R;
import com.vallenor.library.area.AbstractArea;
import com.vallenor.library.model.Church;
import com.vallenor.library.model.Icon;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom menu (tab bar) of the church screen: one tab for each of the church's first areas, in
 * the church's order (the home area first), as many as the bar holds (five). It takes the church's
 * tab bar colours (background, active and inactive icon). A church with a single area has no
 * bottom menu. Screens that need the whole height hide it.
 */
public class BottonMenuHelper {
    private static final String TAG = BottonMenuHelper.class.getSimpleName();

    @NonNull
    private final ChurchActivity activity;
    @NonNull
    private final BottomNavigationView menuView;
    /**
     * The item ids of the tabs, in order (the bar holds five at most).
     */
    private static final int[] TAB_IDS = new int[]{R.id.bottom_menu_tab_0, R.id.bottom_menu_tab_1,
            R.id.bottom_menu_tab_2, R.id.bottom_menu_tab_3, R.id.bottom_menu_tab_4};

    /**
     * The area id of each tab, in order.
     */
    private final List<String> areaIds = new ArrayList<>();
    private boolean shown = true;

    public BottonMenuHelper(@NonNull ChurchActivity activity, @NonNull BottomNavigationView menuView) {
        this.activity = activity;
        this.menuView = menuView;
        this.menuView.setOnItemSelectedListener(this::onItemSelected);
    }

    /**
     * Builds the tabs of the church's areas again (on every church emission).
     */
    public void setChurch(@NonNull Church church) {
        Menu menu = menuView.getMenu();
        menu.clear();
        areaIds.clear();
        List<AbstractArea> areas = church.getAreas();
        int count = Math.min(areas.size(), Math.min(menuView.getMaxItemCount(), TAB_IDS.length));
        for (int i = 0; i < count; i++) {
            AbstractArea area = areas.get(i);
            MenuItem item = menu.add(Menu.NONE, TAB_IDS[i], i, area.getShortTitle());
            Icon icon = area.getIcon();
            if (icon != null) {
                item.setIcon(icon.getDrawable(Icon.SIZE.MENU_ITEM));
            }
            areaIds.add(area.getId());
        }

        int[][] states = new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}};
        ColorStateList colors = new ColorStateList(states, new int[]{church.getTabBarActiveIconColor(), church.getTabBarIconColor()});
        menuView.setBackgroundColor(church.getTabBarBackgroundColor());
        menuView.setItemIconTintList(colors);
        menuView.setItemTextColor(colors);
        updateVisibility();
    }

    /**
     * Marks the tab of the area as the selected one; an area without a tab leaves the selection.
     */
    public void setSelectedArea(@Nullable AbstractArea area) {
        int index = area != null ? areaIds.indexOf(area.getId()) : -1;
        if (index >= 0) {
            menuView.getMenu().getItem(index).setChecked(true);
        }
    }

    public void showMenu(Boolean show) {
        shown = Boolean.TRUE.equals(show);
        updateVisibility();
    }

    private void updateVisibility() {
        menuView.setVisibility(shown && areaIds.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * A tap on a tab selects its area; the tab is marked when the screen shows the area
     * (setSelectedArea), so a tab that only opens a link or a share sheet is not marked.
     */
    private boolean onItemSelected(@NonNull MenuItem item) {
        Church church = activity.getChurch();
        int index = item.getOrder();
        if (church != null && index >= 0 && index < areaIds.size()) {
            AbstractArea area = church.getAreaById(areaIds.get(index));
            if (area != null) {
                activity.selectArea(area, null);
            }
        }
        return false;
    }
}
