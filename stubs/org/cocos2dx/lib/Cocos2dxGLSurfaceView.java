/*
 * Stand-in for the cocos2d-x engine's GL view: a plain surface, since the renderer lives in the
 * native game library, which is not here.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class Cocos2dxGLSurfaceView extends SurfaceView {
    private Cocos2dxEditText textField;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextField(Cocos2dxEditText textField) {
        this.textField = textField;
    }

    public void onPause() {
    }

    public void onResume() {
    }
}
