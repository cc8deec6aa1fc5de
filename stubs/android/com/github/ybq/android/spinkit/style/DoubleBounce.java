// Stand-in for Android-SpinKit (not served by any registry here): a still drawable in the colour set, no animation.
package com.github.ybq.android.spinkit.style;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class DoubleBounce extends Sprite {
}
