package com.mirarex.city.mall;

import android.app.Activity;

public class EntityshopActivity extends Activity {
}
