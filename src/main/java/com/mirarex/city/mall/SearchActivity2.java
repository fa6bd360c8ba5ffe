package com.mirarex.city.mall;

import android.app.Activity;

public class SearchActivity2 extends Activity {
}
