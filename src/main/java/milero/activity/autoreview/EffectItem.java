/*
 * Describes one queued edit: a rotate angle, a flip value, or an effect number with optional
 * parameter arrays and a decorate filter. Each constructor fills only the fields its case needs
 * and leaves the rest null, and the copy constructor copies references, so copies share arrays and
 * filter.
 */
package milero.activity.autoreview;

import com.alletro.effect.ImageFilter;

/***
 * 标识效果信息
 *
 */

public class EffectItem {
	/**
	 * 确定effectcamera类型
	 */
	public static final int EFFECT_TYPE_ROTATE = 0;
	/**
	 * The worker treats any type other than rotate or flip as an effect, so this value is not
	 * checked directly.
	 */
	public static final int EFFECT_TYPE_EFFECT = 1;
	public static final int EFFECT_TYPE_FLIP = 2;

	/**
	 * 标识effectcamera类型
	 */
	public int effectType;
	/***
	 * 标识具体效果
	 */
	public int effectValue;
	/***
	 * 分镜参数，依次为 中心点x坐标，中心点y坐标,效果半径,旋转角度,类型
	 */
	public int[] tsParams;
	/***
	 * 颜色效果位置 (x, y)
	 */
	public int[] colorPosition;
	/***
	 * 颜色参数，依次为 b, g, r, id
	 */
	public int[] colorParams;
    /**
     * 特效滤镜
     */
    public ImageFilter mDecorateEffectFilter;
	/***
	 * 
	 * @param effectType
	 *            效果类型；
	 * @param effectValue
	 *            具体效果
	 */
	public EffectItem(int effectType, int effectValue) {
		// Leaves all parameter arrays and the filter null, which the worker reads as no extra
		// parameters.
		this.effectType = effectType;
		this.effectValue = effectValue;
	}

	/***
	 * 分镜效果构造方法
	 * 
	 * @param effectType
	 *            传入效果类型
	 * @param effectValue
	 *            具体分镜效果
	 * @param tsParams
	 *            分镜效果的参数
	 */
	public EffectItem(int effectType, int effectValue, int[] tsParams) {
		this.effectType = effectType;
		this.effectValue = effectValue;
		this.tsParams = tsParams;

	}

	/**
	 * Color-effect form; the worker uses these only when colorPosition has two values and
	 * colorParams has four.
	 */
	public EffectItem(int effectType, int effectValue, int[] colorPosition,
			int[] colorParams) {
		this.effectType = effectType;
		this.effectValue = effectValue;
		this.colorPosition = colorPosition;
		this.colorParams = colorParams;
	}

    public EffectItem(ImageFilter decorateEffectFilter, int effectType, int effectValue, int[] tsParams,
                      int[] colorPosition, int[] colorParams) {
        mDecorateEffectFilter = decorateEffectFilter;
        this.effectType = effectType;
        this.effectValue = effectValue;
        this.tsParams = tsParams;
        this.colorPosition = colorPosition;
        this.colorParams = colorParams;
    }

	/**
	 * Shallow copy: the arrays and filter are shared with the source, so changing their contents
	 * later affects both items.
	 */
	public EffectItem(EffectItem effectItem) {
        mDecorateEffectFilter = effectItem.mDecorateEffectFilter;
		effectType = effectItem.effectType;
		effectValue = effectItem.effectValue;
		tsParams = effectItem.tsParams;
		colorPosition = effectItem.colorPosition;
		colorParams = effectItem.colorParams;
	}
}
