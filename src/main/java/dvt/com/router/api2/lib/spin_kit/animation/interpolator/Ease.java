/*
 * Supplies an ease-in-out curve, a cubic Bézier through (0.42, 0) and (0.58, 1), as a new
 * Interpolator per call.
 */
package dvt.com.router.api2.lib.spin_kit.animation.interpolator;

import android.support.v4.view.animation.PathInterpolatorCompat;
import android.view.animation.Interpolator;

@SuppressWarnings("WeakerAccess")
public class Ease
    {
        public static Interpolator inOut()
        {
            return PathInterpolatorCompat.create(0.42f, 0f, 0.58f, 1f);
        }
    }
