/*
 * Draws a colour disc, a brightness arc with a knob and one flag per config.SceneArray entry into
 * the offscreen resBitmap, which onDraw copies to the screen. A touch inside the disc picks the
 * flags under the finger (or keeps config.curPointBulb), snapshots the view into layBitmap without
 * them and drags them, sampling each entry's Color from that snapshot while a PopupWindow lens
 * follows the finger; on release, nearby flags merge into the selection. A touch outside the disc
 * turns the knob, writing 0..200 into br of the selected entries, and SetAngle places the knob
 * back from such a value. Changes go out through SetSceneLight, throttled while moving and once on
 * release.
 */
package com.welvabex.spectrum2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;

public class ZoomScene extends View {

    /**
     * MOVE_STATE holds the mode of the current gesture: ACTION_DOWN sets STATE_COLOR inside the
     * disc or STATE_BR outside it, and up or cancel resets it to STATE_NONE.
     */
    private int STATE_NONE = 0;
    private int STATE_BTN = 1;
    private int STATE_COLOR = 2;
    private int STATE_BR = 3;
    private int MOVE_STATE = STATE_NONE;

    /**
     * A move in the disc before this delay has passed shows the lens at once instead of waiting.
     */
    private static final long DELAY_TIME = 100;    //长按延迟时间
    /**
     * Time of the last single tap inside the disc; a second tap within 300 ms counts as a double
     * tap, and the double tap itself does not update it.
     */
    private long clickTime = 0;
    private Bitmap magnifierBitmap = null;//放大镜局部背景
    private Bitmap flagBitmap = null;//放大镜局部前景
    private Bitmap resBitmap = null;//绘制的底层地图
    /**
     * Set only by snapshots taken while the selected flags are left out, so neither the colour
     * samples nor the lens ever contain the dragged flags.
     */
    private Bitmap layBitmap = null;//地图+前景最终效果
    private Bitmap discbg = null;//色盘背景前景
    private Bitmap colorbg = null;//亮度调节背景
    private Bitmap point = null;//色盘旋钮

    /**
     * resBitmap is a ly_Radius*2 square drawn at 0,0, so touch coordinates and bitmap pixels
     * coincide and this point is its middle, the centre for both the disc and the arc.
     */
    private int rotX = config.ly_Radius;
    private int rotY = config.ly_Radius;

    /**
     * Top-left of the knob bitmap inside resBitmap; it stays at 0,0 until SetAngle or a brightness
     * drag sets it.
     */
    private int brX = 0;
    private int brY = 0;

    /**
     * The throttle fires when the post-incremented value exceeds 8: starting at 6 it fires on the
     * fourth move, then after each reset to 0 on every tenth. Colour and brightness drags share
     * the counter, and a new touch does not reset it.
     */
    private int moveTimes = 6;

    @Override
    protected void onDetachedFromWindow() {
      // Cancelled first so a lens still waiting on DELAY_TIME does not run after the popup is
      // dismissed.
      removeCallbacks(showZoom);
      popup.dismiss();
      // The null and isRecycled checks let a second detach skip the bitmaps already freed.
      if(magnifierBitmap!=null && !magnifierBitmap.isRecycled()){
            magnifierBitmap.recycle();
            magnifierBitmap=null;
        }
        if(flagBitmap!=null && !flagBitmap.isRecycled()){
            flagBitmap.recycle();
            flagBitmap=null;
        }
        if(resBitmap!=null && !resBitmap.isRecycled()){
            resBitmap.recycle();
            resBitmap=null;
        }
        if(discbg!=null && !discbg.isRecycled()){
            discbg.recycle();
            discbg=null;
        }
        if(colorbg!=null && !colorbg.isRecycled()){
            colorbg.recycle();
            colorbg=null;
        }
        if(point!=null && !point.isRecycled()){
            point.recycle();
            point=null;
        }

        System.gc();
        super.onDetachedFromWindow();

    }



    private Canvas canvas;
    private  Paint paint=new Paint();
    /**
     * resBitmap and its canvas must exist before drawLayout, which paints the first frame with
     * every flag and the knob at 0,0.
     */
    public ZoomScene(Context context, AttributeSet attrs) {
        super(context, attrs);
        Bitmap bmp;

        //返回的bitmap开发者需要自行释放
        bmp= BitmapFactory.decodeResource(getResources(), R.drawable.colordisc);
        discbg=Bitmap.createScaledBitmap(bmp,  config.clrdisc_Radius*2,  config.clrdisc_Radius*2, false);

        bmp= BitmapFactory.decodeResource(getResources(), R.drawable.scenebg);
        colorbg=Bitmap.createScaledBitmap(bmp,  config.ly_Radius*2,  config.ly_Radius*2, false);

        bmp= BitmapFactory.decodeResource(getResources(), R.drawable.point);
        point=Bitmap.createScaledBitmap(bmp,  config.Br_Radius*2,  config.Br_Radius*2, false);

        bmp= BitmapFactory.decodeResource(getResources(), R.drawable.magnifier);
        magnifierBitmap=Bitmap.createScaledBitmap(bmp,  config.SIZE,  config.SIZE, false);

        bmp= BitmapFactory.decodeResource(getResources(), R.drawable.coloricon);
        flagBitmap=Bitmap.createScaledBitmap(bmp,  config.point_width,  config.point_height, false);

        magnifier = new Magnifier(context);
        // 创建PopupWindow对象，其中：
        // 第一个参数是用于PopupWindow中的View，第二个参数是PopupWindow的宽度，
        // 第三个参数是PopupWindow的高度
        popup = new PopupWindow(magnifier, config.SIZE, config.SIZE);
        // 设置PopupWindow显示和消失的动画
        popup.setAnimationStyle(android.R.style.Animation_Toast);


        // The lens source window is 2*RADIUS square and is re-centred on the finger; Magnifier
        // copies it into a rect of the same size, so the lens shows pixels at 1:1.
        srcRect = new Rect(0, 0,  config.RADIUS * 2,  config.RADIUS * 2);
        // Popup position in view coordinates: its top-left goes RADIUS left of the finger and
        // RADIUS below it.
        dstPoint = new Point(0, 0);


        resBitmap= Bitmap.createBitmap( config.ly_Radius*2,  config.ly_Radius*2, Bitmap.Config.ARGB_8888);
        canvas=new Canvas(resBitmap);

        drawLayout(null);

    }

    /**
     * Distance is truncated to an int before the strict test. For example, with the centre at
     * (200,200) a touch at (260,280) gives sqrt(3600+6400)=100 and returns 1 only if
     * clrdisc_Radius exceeds 100; otherwise it returns 2.
     */
    private int GetRange(int x,int y){
        int sidelen=(int)Math.sqrt(Math.pow(Math.abs(x-rotX), 2)+Math.pow(Math.abs(y-rotY), 2));
        int ret=0;

        if(sidelen< config.clrdisc_Radius){
            ret=1;
        }
        else{
            ret=2;
        }
        return ret;
    }

    //按下的点是否是分布图的按钮，可以多个按钮
    private ArrayList GetPoint(int x,int y){
        ArrayList alist= new ArrayList();
        alist.clear();
        for(int i=0;i< config.SceneArray.size();i++){
            if((x> config.SceneArray.get(i).x-35)&&(x< config.SceneArray.get(i).x+35)
                &&(y> config.SceneArray.get(i).y-45)&&(y< config.SceneArray.get(i).y+45)){
                System.out.printf("select %d\n",i);
                alist.add(i);
            }
        }
        if(alist.size()==0)
            alist= config.curPointBulb;
        return alist;
    }


    private Point dstPoint;
    private Magnifier magnifier;
    private Rect srcRect;
    private PopupWindow popup;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret=true;
        int action=event.getAction();
        // Later branches read curPointBulb.get(0), so a gesture is refused while there are no
        // entries or no selection.
        if(config.SceneArray.size()==0||config.curPointBulb.size()==0)
            return  false;
        int x=(int)event.getX();
        int y=(int)event.getY();
        int range=GetRange(x,y);

        if(action==MotionEvent.ACTION_DOWN){
            System.out.printf("scenearray=%d,curpoint=%d\n",config.SceneArray.size(),config.curPointBulb.size());

            if(range==1){
                MOVE_STATE=STATE_COLOR;
                // A double tap fans the selection out: entry i moves to (curx-35i, cury-45i), e.g.
                // i=2 goes 70 left and 90 up. A 35/45 step lies just outside GetPoint's strict box
                // and the 35 px merge test on release, so the fanned flags can be picked one by
                // one.
                if((System.currentTimeMillis() - clickTime)<300){//双击事件
                    int curx= config.SceneArray.get(config.curPointBulb.get(0)).x;
                    int cury= config.SceneArray.get(config.curPointBulb.get(0)).y;
                    for(int i=1;i<config.curPointBulb.size();i++){
                        config.SceneArray.get(config.curPointBulb.get(i)).x=curx-i*35;
                        config.SceneArray.get(config.curPointBulb.get(i)).y=cury-i*45;
                    }
                    // Returning false from ACTION_DOWN means the rest of this gesture is not
                    // delivered to the view, and the redraw below is skipped.
                    return  false;
                }
                else{
                    clickTime=System.currentTimeMillis();
                }
                // The knob takes the first selected entry's brightness, and the layout leaves the
                // selected flags out before the snapshot, so colour is sampled from the bare disc
                // under them.
                config.curPointBulb=GetPoint(x,y);
                SetAngle(config.SceneArray.get(config.curPointBulb.get(0)).br);
                drawLayout(config.curPointBulb);
                layBitmap =getViewBitmap(this);
                srcRect.offsetTo(x -  config.RADIUS, y -  config.RADIUS);
                dstPoint.set(x -  config.RADIUS, y +  config.RADIUS);

                removeCallbacks(showZoom);
                // Any earlier pending show is dropped so only one lens show is queued.
                postDelayed(showZoom, DELAY_TIME);

            }
            else{
                MOVE_STATE=STATE_BR;
            }
        }
        else if(action== MotionEvent.ACTION_MOVE) {
            if(MOVE_STATE==STATE_COLOR){
                // Leaving the disc freezes the drag without ending it: the gesture stays in
                // STATE_COLOR, so moving back into the disc resumes it.
                if(range!=1)
                    return  false;
                if(!popup.isShowing()) {
                    showZoom.run();
                }
                srcRect.offsetTo(x -  config.RADIUS, y -  config.RADIUS);
                dstPoint.set(x -  config.RADIUS, y +  config.RADIUS);
                // The selection's position and colour are written and sent only when the throttle
                // fires; in between, only the lens follows the finger.
                if((moveTimes++)>8){//移动次数才判断颜色，太多点数效果不流畅
                    moveTimes=0;
                    for (int i=0;i<config.curPointBulb.size();i++){
                        config.SceneArray.get(config.curPointBulb.get(i)).x=x;
                        config.SceneArray.get(config.curPointBulb.get(i)).y=y;
                        // Read from the snapshot taken at touch-down, not the live bitmap; the
                        // range check above keeps x,y within clrdisc_Radius of the centre.
                        config.SceneArray.get(config.curPointBulb.get(i)).Color= layBitmap.getPixel(x, y);
                    }
                    SetSceneLight();
                }

                // Width and height of -1 keep the popup's size and only move it.
                popup.update(getLeft() + dstPoint.x, getTop() + dstPoint.y, -1,-1);
                magnifier.invalidate();

                // The selected flags stay undrawn during the drag; the lens draws flagBitmap at
                // its own fixed spot instead.
                drawLayout(config.curPointBulb);
            }
            else if(MOVE_STATE==STATE_BR){
                // The angle is the finger's elevation from the horizontal through the centre,
                // 0..90 whatever the side. The branches below map it onto an arc running from 45
                // degrees below the left horizontal (0), over the top (135), to 45 degrees below
                // the right horizontal (270); steeper points below the centre are refused, leaving
                // a dead zone at the bottom.
                int sidelen=(int)Math.sqrt(Math.pow(Math.abs(x-rotX), 2)+Math.pow(Math.abs(y-rotY), 2));
                float angle =(float)(Math.asin((float)Math.abs(y-rotY)/sidelen)*180/Math.PI);

                // The knob always sits at br_Radius from its centre, however far the finger is;
                // the signs for each quadrant are applied below because the angle is unsigned.
                int newy=(int)( config.br_Radius * Math.sin((angle) * Math.PI / 180));
                int newx=(int)( config.br_Radius * Math.cos((angle) * Math.PI / 180));

                if(x>rotX){
                    if(y>rotY){//quadrant 4
                        if(angle>45){
                            return false;
                        }
                        brX= config.br_Radius +newx;
                        brY= config.br_Radius +newy;
                        angle=225+angle;
                    }
                    else{//quadrant 1
                        brX= config.br_Radius +newx;
                        brY= config.br_Radius -newy;
                        angle=225-angle;
                    }
                }
                else{
                    if(y>rotY){//quadrant 3
                        if(angle>45){
                            return false;
                        }
                        brX= config.br_Radius -newx;
                        brY= config.br_Radius +newy;
                        angle=45-angle;
                    }
                    else{//quadrant 2
                        brX= config.br_Radius -newx;
                        brY= config.br_Radius -newy;
                        angle=45+angle;
                    }
                }
                drawLayout(null);
                for(int i=0;i<config.curPointBulb.size();i++){
                    // The cast binds to angle before the integer scaling: 135 (straight up) gives
                    // 135*200/270=100, and 270 gives 200. Every selected entry gets the same
                    // value.
                    config.SceneArray.get(config.curPointBulb.get(i)).br=(int)angle*200/270;
                }
                if((moveTimes++)>8){//移动次数才判断颜色，太多点数效果不流畅
                    moveTimes=0;
                    SetSceneLight();
                }
            }

        }
        else if(action== MotionEvent.ACTION_UP || action== MotionEvent.ACTION_CANCEL) {
            if(MOVE_STATE==STATE_COLOR){
                // The release point inside the disc ends the drag, whatever the throttle skipped.
                if(range==1){
                    for (int i=0;i<config.curPointBulb.size();i++){
                        config.SceneArray.get(config.curPointBulb.get(i)).x=x;
                        config.SceneArray.get(config.curPointBulb.get(i)).y=y;
                        config.SceneArray.get(config.curPointBulb.get(i)).Color= layBitmap.getPixel(x, y);
                    }
                }
                //合并分布点
                int curx= config.SceneArray.get(config.curPointBulb.get(0)).x;
                int cury= config.SceneArray.get(config.curPointBulb.get(0)).y;
                // Any unselected entry within 35 px of the first selected one on both axes snaps
                // onto it and joins the selection; its Color and br are left as they were.
                for(int i=0;i<config.SceneArray.size();i++){
                    //未选中点
                    if(!(config.curPointBulb.contains(i))){
                        if((Math.abs(config.SceneArray.get(i).x-curx)< 35)&&(Math.abs(config.SceneArray.get(i).y-cury)< 35)){
                            config.SceneArray.get(i).x=curx;
                            config.SceneArray.get(i).y=cury;
                            config.curPointBulb.add(i);
                        }
                    }

                }



                // The lens is cancelled or hidden, and all flags, the selection included, are
                // drawn again.
                removeCallbacks(showZoom);
                popup.dismiss();
                drawLayout(null);


            }
            // Sent on every release, brightness drags included, so the last value goes out even
            // when the throttle skipped the final move.
            SetSceneLight();
            MOVE_STATE=STATE_NONE;

        }
        this.invalidate();
        return ret;
    }



    /**
     * Popup content that reads the outer fields layBitmap, srcRect, magnifierBitmap and
     * flagBitmap, so it relies on a touch-down having taken a snapshot.
     */
    class Magnifier extends View {

        private Paint mPaint = new Paint();
        private Rect rect;
        private Path clip;

        public Magnifier(Context context) {
            super(context);
            mPaint.setAntiAlias(true);
            mPaint.setColor(0xFF008000);
            mPaint.setStyle(Paint.Style.STROKE);

            rect = new Rect(0, 0,  config.RADIUS * 2,  config.RADIUS * 2);
            clip = new Path();
            // The clip circle is centred at RADIUS+2, 2 px right of and below the centre of the
            // copied square.
            clip.addCircle( config.RADIUS + 2,  config.RADIUS + 2,  config.RADIUS, Path.Direction.CW);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.clipPath(clip);
            // Drawn in order under the circular clip: the snapshot region, then the lens frame
            // over it, then the flag icon at (config.ploc, 15).
            canvas.drawBitmap(layBitmap, srcRect, rect, mPaint);
            canvas.drawBitmap(magnifierBitmap, 0 ,0 , mPaint);
            canvas.drawBitmap(flagBitmap, config.ploc, 15 , mPaint);
        }
    }

    Runnable showZoom = new Runnable() {
        @Override
        public void run() {
            // dstPoint is in view coordinates, so the view's left and top within its parent are
            // added; this runs from postDelayed or directly on the first move.
            popup.showAtLocation(ZoomScene.this, Gravity.NO_GRAVITY, getLeft() + dstPoint.x, getTop() + dstPoint.y);
        }
    };


    /**
     * alist holds SceneArray indices to leave out, and null draws every flag. Each flag is offset
     * by ptX and ptY from its point. Only resBitmap changes; the screen follows on the next
     * invalidate.
     */
    public void drawLayout(ArrayList alist){
        // Drawing the paint in CLEAR mode wipes the bitmap to transparent before the layers are
        // drawn again; the bitmaps below use no paint, so the mode set after it does not affect
        // them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // Later layers cover earlier ones: the disc, then the background, the knob and the flags.
        canvas.drawBitmap(discbg, config.clrX, config.clrY, null);
        canvas.drawBitmap(colorbg, 0, 0, null);
        canvas.drawBitmap(point, brX,  brY, null);
        if(alist==null){
            for(int i=0;i< config.SceneArray.size();i++){
                canvas.drawBitmap(flagBitmap, config.SceneArray.get(i).x- config.ptX, config.SceneArray.get(i).y- config.ptY, null);
            }
        }
        else{
            for (int i=0;i< config.SceneArray.size();i++){
                if(!(alist.contains(i))){
                    canvas.drawBitmap(flagBitmap, config.SceneArray.get(i).x- config.ptX, config.SceneArray.get(i).y- config.ptY, null);
                }
            }
        }
    }

    /**
     * The view is rendered through its drawing cache, which runs onDraw and so captures resBitmap
     * as last drawn, without focus or pressed state. A cache background of 0 keeps transparent
     * pixels, and an older cache built with another background is destroyed first. The result is
     * taken before the cache is destroyed, and the view's caching flag and colour are then
     * restored. Returns null if no cache was built.
     */
    private Bitmap getViewBitmap(View v) {
        v.clearFocus();
        v.setPressed(false);

        boolean willNotCache = v.willNotCacheDrawing();
        v.setWillNotCacheDrawing(false);


        int color = v.getDrawingCacheBackgroundColor();
        v.setDrawingCacheBackgroundColor(0);

        if (color != 0) {
            v.destroyDrawingCache();
        }
        v.buildDrawingCache();
        Bitmap cacheBitmap = v.getDrawingCache();
        if (cacheBitmap == null) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        v.destroyDrawingCache();
        v.setWillNotCacheDrawing(willNotCache);
        v.setDrawingCacheBackgroundColor(color);

        return bitmap;
    }
    @Override
    protected void onDraw(Canvas canvas) {


        // All composing happens in drawLayout; this only copies the result.
        canvas.drawBitmap(resBitmap, 0, 0, null);
    }

    /**
     * Inverse of the brightness drag. progress*270/200 is integer arithmetic, e.g. 100 gives 135,
     * which is region 3 with angle 90, putting the knob at (br_Radius, 0), the top. Round trips
     * lose a little: arc 100 stores 74, which returns as 99. Ends by redrawing every flag.
     */
    public void SetAngle(int progress){
        float angle=progress*270/200;
        int newy,newx,reg=1;
        // Each region undoes one quadrant of the drag: below 45 is left and below the centre,
        // below 135 left and above, below 225 right and above, and the rest right and below.
        if(angle<45){
            angle=45-angle;
            reg=1;
        }
        else if(angle<135){
            angle=angle-45;
            reg=2;
        }
        else if(angle<225){
            angle=90-(angle-135);
            reg=3;
        }
        else{
            angle=angle-225;
            reg=4;
        }
        newy=(int)(config.br_Radius *Math.sin((angle) * Math.PI / 180));
        newx=(int)(config.br_Radius * Math.cos((angle) * Math.PI / 180));
        if(reg==1){
            brX= config.br_Radius -newx;
            brY= config.br_Radius +newy;
        }
        else if(reg==2){
            brX= config.br_Radius -newx;
            brY= config.br_Radius -newy;
        }
        else if(reg==3){
            brX= config.br_Radius +newx;
            brY= config.br_Radius -newy;
        }
        else if(reg==4){
            brX= config.br_Radius+newx;
            brY= config.br_Radius+newy;
        }
        drawLayout(null);

    }

    /**
     * Each entry's x,y must lie inside the snapshot for getPixel; setbkground calls this while no
     * flag is drawn.
     */
    private void UpdateColor(){
        layBitmap =getViewBitmap(this);
        for(int i=0;i< config.SceneArray.size();i++){
            config.SceneArray.get(i).Color= layBitmap.getPixel( config.SceneArray.get(i).x,config.SceneArray.get(i).y);
        }
    }

    /**
     * A null path restores the bundled disc at the size the constructor gives it, and a missing
     * file or one that is no picture leaves everything unchanged. The file is drawn at its decoded
     * size, not scaled to clrdisc_Radius*2. Point colours are then re-sampled from the new disc.
     */
    public void setbkground(String filepath){
        if(filepath==null) {
            discbg= Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.colordisc),
                    config.clrdisc_Radius*2,  config.clrdisc_Radius*2, false);
        }else{
            File picfile = new File(filepath);
            if (!picfile.exists()) {
                return;
            }

            Bitmap bmp= BitmapFactory.decodeFile(filepath);
            if (bmp == null) {
                return;
            }
            discbg= bmp;
        }
        // The colours are sampled with no flag drawn, so none reads a flag over it; then the
        // flags are drawn again.
        ArrayList all = new ArrayList();
        for(int i=0;i< config.SceneArray.size();i++)
            all.add(i);
        canvas.drawBitmap(resBitmap, 0, 0, null);
        drawLayout(all);
        UpdateColor();
        drawLayout(null);
        invalidate();
    }


    /**
     * Every change reaches the outside only through this call, which passes BLE_BTN_SCENE_BR and
     * null arguments to config.SendMsg.
     */
    private void SetSceneLight() {
        config.SendMsg(null,config.BLE_BTN_SCENE_BR,null);
    }
}
