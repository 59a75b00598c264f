/*
 * Lets a host push a new data Bundle into a leaderboard fragment.
 */
package com.cyririo.android.stats.view;

import android.os.Bundle;

public interface UpdateableFragment {

	void update(Bundle arguments);
}
