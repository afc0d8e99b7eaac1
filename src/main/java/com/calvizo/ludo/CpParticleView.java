/*
 * Decorative view that draws a faint gold radial glow with 32 particles spiralling outward and
 * fading. A linear 5.2-second looping animator drives a shared phase from 0 to 1 and redraws on
 * each update. The animator starts at construction and whenever the window becomes visible, and is
 * cancelled when the window is hidden or the view is detached.
 */
package com.calvizo.ludo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Random;

public class CpParticleView extends View {
    /**
     * The fixed seed gives every instance the same particle layout.
     */
    private final Random random = new Random(42L);
    private final float[] seeds = new float[32], speeds = new float[32], sizes = new float[32];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator; private float phase;
    /**
     * Speeds fall in 0.45..1.45 and size factors in 0.7..2.5.
     */
    public CpParticleView(Context c){ super(c); setLayerType(LAYER_TYPE_HARDWARE,null); for(int i=0;i<seeds.length;i++){seeds[i]=random.nextFloat(); speeds[i]=0.45f+random.nextFloat(); sizes[i]=0.7f+random.nextFloat()*1.8f;} start(); }
    @Override protected void onWindowVisibilityChanged(int visibility){ super.onWindowVisibilityChanged(visibility); if(visibility==VISIBLE) start(); else if(animator!=null){animator.cancel(); animator=null;} }
    /**
     * Does nothing while an animator already exists, so repeated visibility changes never stack
     * animators.
     */
    private void start(){ if(animator!=null) return; animator=ValueAnimator.ofFloat(0f,1f); animator.setDuration(5200); animator.setRepeatCount(ValueAnimator.INFINITE); animator.setInterpolator(new LinearInterpolator()); animator.addUpdateListener(a->{phase=(float)a.getAnimatedValue(); invalidate();}); animator.start(); }
    @Override protected void onDetachedFromWindow(){ if(animator!=null) animator.cancel(); animator=null; super.onDetachedFromWindow(); }
    /**
     * Each particle's progress is p = (phase·speed + seed) mod 1. As p rises, its radius grows
     * from 0.16w to 0.56w and its alpha falls from 180 to 0. For example, phase 0.5, speed 1 and
     * seed 0.8 give p 0.3, radius 0.28w and alpha 126. The orbit is flattened vertically and
     * centred at 44% of the height.
     */
    @Override protected void onDraw(Canvas canvas){ super.onDraw(canvas); float w=getWidth(), h=getHeight(); if(w<=0||h<=0) return; paint.setShader(new RadialGradient(w/2f,h/2f,w*0.55f,new int[]{Color.argb(38,214,168,79),Color.TRANSPARENT},null,Shader.TileMode.CLAMP)); canvas.drawCircle(w/2f,h/2f,w*0.55f,paint); paint.setShader(null); for(int i=0;i<seeds.length;i++){float p=(phase*speeds[i]+seeds[i])%1f; float a=(float)(p*Math.PI*2+seeds[i]*4f); float r=w*(0.16f+p*0.4f); float x=w/2f+(float)Math.cos(a)*r; float y=h*0.44f+(float)Math.sin(a)*r*0.55f; paint.setColor(Color.argb((int)((1f-p)*180),255,219+(i%3)*8,145)); canvas.drawCircle(x,y,Math.max(1f,w*sizes[i]*0.004f),paint);} }
}
