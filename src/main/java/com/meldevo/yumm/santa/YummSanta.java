/*
 * Declares a subclass that adds nothing and inherits all behavior from YummNativeActivity.
 */
package com.meldevo.yumm.santa;

import com.meldevo.yumm.YummNativeActivity;

public class YummSanta extends YummNativeActivity{
}
