/*
 * A GridLayoutManager with nothing added, laying cells out in spanCount columns.
 */
package com.bramerel.find.same.newsamephotofind.view

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager

class NewGridManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount)
