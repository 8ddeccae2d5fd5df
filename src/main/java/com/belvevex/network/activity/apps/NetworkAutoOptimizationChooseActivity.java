/*
 * Screen that only supplies its layout to BaseActivity and adds no behaviour of its own.
 */
package com.belvevex.network.activity.apps;

import com.belvevex.network.activity.BaseActivity;
import com.taotronics.router.R;

@Deprecated
public class NetworkAutoOptimizationChooseActivity extends BaseActivity
{
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_net_auto_optimiza_choose;
	}
}
