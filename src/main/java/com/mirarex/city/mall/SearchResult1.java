package com.mirarex.city.mall;

import android.app.Activity;

public class SearchResult1 extends Activity {
}
