package com.mirarex.city.mall;

import android.app.Activity;

public class MallActivity extends Activity {
}
