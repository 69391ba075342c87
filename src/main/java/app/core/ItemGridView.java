/*
 * Lays out fixed-size items in a centred grid inside a scrolling view. setLP must run before
 * setItemSize, because the column count is derived from the stored layout width. Each addItem then
 * places the item by its insertion index on one page container, which is created on first use and
 * holds every item.
 */
package app.core;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public final class ItemGridView extends ScrollView
{
	// gaps as fractions of the item width and height
	public float horizontalGap = 0.4F;
	public float verticalGap = 0.3F;
	// in pixel size
	private double itemWidth;
	private double itemHeight;
	private int layoutWidth;
	private int layoutHeight;
	// layout parameters
	private int columns;
	// container holding the items, and the items added so far
	private ContainerLayout currentPage = null;
	private ArrayList<ContainerLayout> items = new ArrayList<ContainerLayout>();

	public ItemGridView(Context context) {
		super(context);
	}

	public final void setItemSize(double width, double height) {
		itemWidth = width;
		itemHeight = height;
		// Columns fit n items and n-1 gaps in the width. With width 1000, item 200 and gap 0.4
		// this gives (1000+80)/(200+80) = 3.86, truncated to 3.
		columns = (int)((layoutWidth + itemWidth * horizontalGap) / (itemWidth + itemWidth * horizontalGap));
	}

	private RelativeLayout.LayoutParams layoutParamsAt(int index) {
		int row = index / columns;
		int col = index % columns;
		// Centres the grid: with the numbers above the grid spans 760 pixels, so column 0 starts
		// at (1080-840)/2 = 120 and column 1 at 400.
		double x = (layoutWidth + itemWidth * horizontalGap - itemWidth * (1.0F + horizontalGap) * columns) / 2.0F + col * itemWidth * (1.0F + horizontalGap);
		// Rows start at the top with no offset, each one item height plus its vertical gap below
		// the last.
		double y = 0.0 + row * itemHeight * (1.0F + verticalGap);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams((int)itemWidth, (int)itemHeight);
		lp.setMargins((int)x, (int)y, 0, 0);
		return lp;
	}

	private void ensurePage() {
		if (currentPage != null) {
			return;
		}
		currentPage = new ContainerLayout(getContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
		lp.setMargins(0, 0, 0, 0);
		currentPage.setLayoutParams(lp);
		// The page is sized to the whole layout, and every later item is added to it.
		addView(currentPage);
	}

	// public methods
	public final void addItem(ContainerLayout item) {
		ensurePage();
		// The index is taken before the add, so the first item lands at row 0, column 0.
		item.setLayoutParams(layoutParamsAt(items.size()));
		items.add(item);
		currentPage.addView(item);
	}

	public final void setLP(RelativeLayout.LayoutParams lp)
	{
		super.setLayoutParams(lp);
		// These sizes feed setItemSize and ensurePage, so this must be called first.
		layoutWidth = lp.width;
		layoutHeight = lp.height;
	}

}
