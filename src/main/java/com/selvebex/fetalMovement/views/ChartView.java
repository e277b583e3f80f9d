/*
 * Draws a 24-hour line chart. setData turns a list of records into one height per hour, and onDraw
 * paints a time axis with 25 rotated labels and tick marks, then a dot for each non-zero hour,
 * joined by lines. init fixes every size from a total pixel width and must run before setData,
 * because it replaces the hourly array; the constructors call it with 1080. drawAxis creates the
 * Paint that drawKLine reuses, so drawAxis must run first.
 */
package com.selvebex.fetalMovement.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.selvebex.fetalMovement.database.DataInfo;
import com.selvebex.fetalMovement.utils.Util;

import java.util.ArrayList;

public class ChartView extends View {
	private float margin_width;//X轴的左右间隔
	private float margin_text_height;//X轴线上间隔距离
	
	private float m_totleHeight;
	private float m_totleWidth;
	private float m_viewHeight;
	private float m_viewWidth;
	
	private float m_dividerWidth;
	private float m_rectWidth;
	private float m_textWidth;
	private float m_textHeight;
	private float m_real_textHeight;
	private int textSize;
	
	/**
	 * One value per hour, already scaled to a pixel height above the axis.
	 */
	private int[] data_total;
	/**
	 * 25 labels mark the boundaries of the 24 hour slots, from 00:00 to 24:00.
	 */
	private String[] time = new String[]{"00:00","01:00","02:00","03:00","04:00","05:00","06:00","07:00","08:00","09:00","10:00","11:00",
            "12:00","13:00","14:00","15:00","16:00","17:00","18:00","19:00","20:00","21:00","22:00","23:00","24:00"};
	
	private int maxH = -1;
	
	private int textcolor = -20310;
	private int lineColor = -20310;
	
	private Context context;
	private Paint paint;
	
	private int last = 0;
	
	public ChartView(Context context) {
        super(context);
        this.context = context;
        init(1080);
    }
	public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(1080);
    }
	public ChartView(Context context, AttributeSet attrs,int defStyle) {
        super(context, attrs,defStyle);
        this.context = context;
        init(1080);
    }
	
	/**
	 * Picks the text size and margins from the width tier, then derives the rest; for example,
	 * width 720 gives margin 40, plot width 720-80=640 and 640/24≈26.7 px per hour. The label
	 * height is the vertical extent of a label turned 45°, sin45·(font height + width of "00:00"),
	 * and the total height stacks plot, gap and label height.
	 */
	public void init(int totleWidth){
		m_totleWidth = totleWidth;
		if(m_totleWidth >= 1080){
			textSize = 24;
			margin_width = 60;
			m_viewHeight = 180;
			margin_text_height = 10;
		}else if(m_totleWidth<1080&&m_totleWidth>=720){
			textSize = 20;
			margin_width = 40;
			m_viewHeight = 180;
			margin_text_height = 8;
		}else if(m_totleWidth<720&&m_totleWidth>=480){
			textSize = 16;
			margin_width = 20;
			m_viewHeight = 140;
			margin_text_height = 6;
		}else if(m_totleWidth<480){
			textSize = 12;
			margin_width = 10;
			m_viewHeight = 100;
			margin_text_height = 4;
		}
		m_viewWidth = m_totleWidth - margin_width*2;
		m_dividerWidth = m_viewWidth/24;
		m_textWidth = m_viewWidth*3;
		m_textHeight = Util.getFontHeight(textSize);
		m_real_textHeight = Math.abs((int)(Math.sin(Math.toRadians(45))*m_textHeight+Math.sin(Math.toRadians(45))*Util.GetTextWidth(time[0], textSize)));
		m_totleHeight = m_viewHeight+margin_text_height+m_real_textHeight;
		data_total = new int[24];
	}
	
	/**
	 * Clears every slot first, so a null list gives an empty chart. Characters 11–12 of each
	 * record's getLtime are parsed as the hour slot; a later record for the same hour overwrites
	 * an earlier one, and a record that fails to parse is skipped. Values are then scaled by 20,
	 * so 3 becomes 60 px.
	 */
	public void setData(ArrayList<DataInfo> arrayList){
		for(int n=0;n<data_total.length;n++){
			data_total[n] = 0;
		}
		if(arrayList!=null){
			for(int i=0;i<arrayList.size();i++){
				try {
					int time = Integer.valueOf(arrayList.get(i).getLtime().substring(11, 13));
					data_total[time] = arrayList.get(i).getIvalue();;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			for(int i=0;i<data_total.length;i++){
				float f = data_total[i]*20f;
				data_total[i] = (int)f;
			}
	
		}
		postInvalidate();
	}	
	public void setTextColor(int color) {
		textcolor = color;
	}
	
	public void setLineColor(int color) {
		lineColor = color;
	}
	
	public void drawAxis(Canvas canvas){
		paint = new Paint();

		paint.setAntiAlias(true);
		paint.setColor(textcolor);
		paint.setStrokeWidth(2);
		paint.setTextSize(textSize);
		float x = margin_width;
		int i =0;
		for (i=0;i<time.length;i++){
			drawTextRect(x, m_totleHeight-margin_text_height, canvas, time[i]);
		    x=x+m_dividerWidth;
		} 
		
		paint.setColor(lineColor);
		// The axis sits at y = m_totleHeight - margin_text_height - m_real_textHeight, which
		// equals m_viewHeight (180 for width 1080), and the ticks below hang margin_text_height
		// under it.
		canvas.drawLine(0, m_totleHeight-margin_text_height-m_real_textHeight, m_totleWidth, m_totleHeight-margin_text_height-m_real_textHeight, paint);
		x = margin_width;
		for (i=0;i<25;i++){   //画X轴刻度值
			canvas.drawLine(x, m_totleHeight-margin_text_height-m_real_textHeight, x, m_totleHeight-m_real_textHeight, paint);
		    x=x+m_dividerWidth;
		} 
	}
	/**
	 * Draws a label turned 45° counter-clockwise around (x1, y1) and offset by -20 on both axes;
	 * save and restore keep the rotation from affecting later drawing.
	 */
	private void drawTextRect(float x1,float y1,Canvas canvas,String t){
		paint.setTextSize(textSize);
		canvas.save();
		canvas.translate(x1, y1);
	    canvas.rotate(-45);
	    canvas.drawText(t,-20, -20,paint);
	    canvas.restore();
	}
	/**
	 * Relies on the paint left by drawAxis. Each non-zero hour i gets a dot in the middle of its
	 * slot, data_total[i] px above the axis; zero hours draw nothing.
	 */
	public void drawKLine(Canvas canvas){
		paint.setColor(lineColor);
		for(int i=0;i<data_total.length;i++){
			int temp = data_total[i];
			if(temp != 0){
				canvas.drawCircle(margin_width+m_dividerWidth*i+m_dividerWidth/2, m_totleHeight- margin_text_height -m_real_textHeight-data_total[i], 8.0f, paint);

				//绘制与前一点的连接线
				if(i == 0){
					// The first slot's line starts on the axis at the chart's left plot edge.
					canvas.drawLine(margin_width+m_dividerWidth*i, m_totleHeight- margin_text_height -m_real_textHeight, margin_width+m_dividerWidth*i+m_dividerWidth/2, m_totleHeight- margin_text_height -m_real_textHeight-data_total[i],paint);
				}else{
					// A non-zero previous hour is joined dot to dot; otherwise the line drops to
					// the axis at this slot's left boundary.
					if(data_total[i-1]!=0){
						canvas.drawLine(margin_width+m_dividerWidth*i+m_dividerWidth/2, m_totleHeight- margin_text_height -m_real_textHeight-data_total[i],margin_width+m_dividerWidth*i-m_dividerWidth/2, m_totleHeight- margin_text_height -m_real_textHeight-data_total[i-1],paint);
					}else{
						canvas.drawLine(margin_width+m_dividerWidth*i+m_dividerWidth/2, m_totleHeight- margin_text_height -m_real_textHeight-data_total[i], margin_width+m_dividerWidth*i, m_totleHeight- margin_text_height -m_real_textHeight,paint);
					}
				}
				//绘制与后一点的连接线
				if(i == data_total.length -1){
					canvas.drawLine(margin_width+m_dividerWidth*i+m_dividerWidth/2, m_totleHeight- margin_text_height -m_real_textHeight-data_total[i], margin_width+m_dividerWidth*(i+1), m_totleHeight- margin_text_height -m_real_textHeight,paint);
				}else{
					// A join to a non-zero next hour is drawn during that hour's own pass, so only
					// a drop to the axis at the right boundary is drawn here.
					if(data_total[i+1]==0){
						canvas.drawLine(margin_width+m_dividerWidth*i+m_dividerWidth/2, m_totleHeight- margin_text_height -m_real_textHeight-data_total[i], margin_width+m_dividerWidth*(i+1), m_totleHeight- margin_text_height -m_real_textHeight,paint);
					}
					
				}
			}
		}
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		this.drawAxis(canvas);
		this.drawKLine(canvas);
	}
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){   
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);     
        int tH = (int) measureHeight(heightMeasureSpec);   
        int tW = (int) measureWidth(widthMeasureSpec);     
        setMeasuredDimension(tW, tH);     
    }  
	
	/**
	 * Whatever the spec mode, the returned height is m_totleHeight, and measureWidth likewise
	 * returns m_totleWidth.
	 */
	private float measureHeight(int measureSpec){    
        int specMode = MeasureSpec.getMode(measureSpec);   
        int specSize = MeasureSpec.getSize(measureSpec);   
        float result = 500;     
        if (specMode == MeasureSpec.EXACTLY){     
            result = specSize;     
        } else if (specMode == MeasureSpec.AT_MOST){     
            // Wrap_content     
            if(m_totleHeight>specSize){   
            	result = specSize;   
            }else{     
            	result = m_totleHeight;     
            }   
        }  
        result = m_totleHeight;     
        return result;     
    }  
	
	private float measureWidth(int measureSpec){    
        int specMode = MeasureSpec.getMode(measureSpec);     
        int specSize = MeasureSpec.getSize(measureSpec);     
        float result = 500;     
        if (specMode == MeasureSpec.AT_MOST){     
            // Wrap_content     
            result = specSize;     
        } else if (specMode == MeasureSpec.EXACTLY){     
            result = specSize;     
        }   
        result = m_totleWidth;     
        return result;     
    }  
	
}
