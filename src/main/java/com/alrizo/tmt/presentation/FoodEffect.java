/*
 * Hands the food drawable to SnowEffect; the (Context, AttributeSet) constructor is the one a
 * layout inflater calls for this view.
 */
package com.alrizo.tmt.presentation;

import android.content.Context;
import android.util.AttributeSet;

import com.alrizo.tmt.R;

/**
 * Surface drawn over the game like SnowEffect, with falling food where that has flakes.
 */
public class FoodEffect extends SnowEffect
{
    public FoodEffect(Context context, AttributeSet attrs)
    {
        super(context, attrs, R.drawable.food);
    }
}
