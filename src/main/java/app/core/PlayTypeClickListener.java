/*
 * Steps the stored play mode on each click and shows the matching icon on the play-mode tile.
 */
package app.core;

import android.content.Context;
import android.view.View;

final class PlayTypeClickListener implements View.OnClickListener
{
	private PlayTypeView playTypeView;
	private Context context;

	PlayTypeClickListener(PlayTypeView playTypeView, Context context)
	{
		this.playTypeView = playTypeView;
		this.context = context;
	}

	@Override
	public final void onClick(View v)
	{
		// in order, repeat one, shuffle, then in order again
		int mode = (PlayMode.get(context) + 1) % 3;
		PlayMode.set(context, mode);
		// Example: mode 2 gives (2 + 1) % 3 = 0 and the icon videoplaytype_0.png.
		playTypeView.typeIcon.setPic("videoplaytype_" + mode + ".png");
	}
}
