package com.mirarex.city.mall;

import android.app.Activity;

public class GroupProductDetails extends Activity {
}
