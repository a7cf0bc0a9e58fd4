package lib.util;

/**
 * 入力チェックバリデーションクラス.
 * 
 * <pre>
 * 入力チェックを行います。
 * 以下特徴があります。
 * -ex`データ型(TYPE)、最小長(MIN_LENGTH)、最大長(MAX_LENGTH)、正規表現(REG_EXP)、最小値(MIN)、最大値(MAX)のチェックを行います。
 * </pre>
 */
public class Validation
{
	private Validation()
	{
	}

	public static final String TYPE = "TYPE";
	public static final String MIN_LENGTH = "MIN_LENGTH";
	public static final String MAX_LENGTH = "MAX_LENGTH";
	public static final String MIN = "MIN";
	public static final String MAX = "MAX";
	public static final String REG_EXP = "REG_EXP";

	public static final String STRING = "STRING";
	public static final String INTEGER = "INTEGER";
	public static final String FLOAT = "FLOAT";

	/**
	 * 入力チェックのバリデーションを行います.
	 * 
	 * <pre>
	 * 文字列のバリデーションを行います。
	 * </pre>
	 * 
	 * @param value 対象項目の値。
	 * @param minLength 最小長。対象外の場合には Integer.MIN_VALUE を設定します。
	 * @param maxLength 最大長。対象外の場合には Integer.MAX_VALUE を設定します。
	 * @param regExp 正規表現。対象外の場合には NULL を設定します。
	 * @param required true:必須　false:必須扱いとしません。
	 * 
	 * @return true:バリデーション成功　false:バリデーションエラー
	 */
	public static boolean validateString(String value, int minLength, int maxLength, String regExp, boolean required)
	{
		boolean ok = true;
		try
		{
			// 必須か
			if(! required)
			{
				if(value == null || value.length() == 0)
				{
					return ok;
				}
			}

			// 最小長
			if(minLength != Integer.MIN_VALUE)
			{
				if(value.length() < minLength)
				{
					ok = false;
				}
			}

			// 最大長
			if(maxLength != Integer.MAX_VALUE)
			{
				if(value.length() > maxLength)
				{
					ok = false;
				}
			}

			// 正規表現
			if(regExp != null && regExp.length() > 0)
			{
				if(! Util.match(regExp, value))
				{
					ok = false;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			ok = false;
		}

		return ok;
	}

	/**
	 * 入力チェックのバリデーションを行います.
	 * 
	 * <pre>
	 * 整数のバリデーションを行います。
	 * </pre>
	 * 
	 * @param value 対象項目の値。
	 * @param minValue 下限値。
	 * @param maxValue 上限値。
	 * @param required true:必須　false:必須扱いとしません。
	 * 
	 * @return true:バリデーション成功　false:バリデーションエラー
	 */
	public static boolean validateInteger(String value, int minValue, int maxValue, boolean required)
	{
		boolean ok = true;
		try
		{
			// 必須か
			if(! required)
			{
				if(value == null || value.length() == 0)
				{
					return ok;
				}
			}

			int num = Integer.parseInt(value);

			// 下限値
			if(minValue != Integer.MIN_VALUE)
			{
				if(num < minValue)
				{
					ok = false;
				}
			}

			// 上限値
			if(maxValue != Integer.MAX_VALUE)
			{
				if(num > maxValue)
				{
					ok = false;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			ok = false;
		}

		return ok;
	}

	/**
	 * 入力チェックのバリデーションを行います.
	 * 
	 * <pre>
	 * 浮動小数のバリデーションを行います。
	 * </pre>
	 * 
	 * @param value 対象項目の値。
	 * @param minValue 下限値。
	 * @param maxValue 上限値。
	 * @param regExp 正規表現。対象外の場合には NULL を設定します。
	 * @param required true:必須　false:必須扱いとしません。
	 * 
	 * @return true:バリデーション成功　false:バリデーションエラー
	 */
	public static boolean validateFloat(String value, float minValue, float maxValue, String regExp, boolean required)
	{
		boolean ok = true;
		try
		{
			// 必須か
			if(! required)
			{
				if(value == null || value.length() == 0)
				{
					return ok;
				}
			}

			float num = Float.parseFloat(value);

			// 下限値
			if(minValue != Float.MIN_VALUE)
			{
				if(num < minValue)
				{
					ok = false;
				}
			}

			// 上限値
			if(maxValue != Float.MAX_VALUE)
			{
				if(num > maxValue)
				{
					ok = false;
				}
			}

			// 正規表現
			if(regExp != null && regExp.length() > 0)
			{
				if(! Util.match(regExp, value))
				{
					ok = false;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			ok = false;
		}

		return ok;
	}

	/**
	 * 入力チェックのバリデーションを行います.
	 * 
	 * <pre>
	 * 定義されたデータ型に応じたバリデーションを行います。
	 * </pre>
	 * 
	 * @param dataset データセット情報。
	 * @param block ブロック名。
	 * @param item 項目名。
	 * @param value 対象項目の値。
	 * @param required true:必須　false:必須扱いとしません。
	 * 
	 * @return true:バリデーション成功　false:バリデーションエラー
	 */
	public static boolean validate(DataSet dataset, String block, String item, String value, boolean required)
	{
		try
		{
			String target = ("" + block + "_" + item).toUpperCase();

			final String type = dataset.getString(target, TYPE);
			final int minLength = dataset.getInteger(target, MIN_LENGTH);
			final int maxLength = dataset.getInteger(target, MAX_LENGTH);
			final String regExp = dataset.getString(target, REG_EXP);
			final int min = dataset.getInteger(target, MIN);
			final int max = dataset.getInteger(target, MAX);

			final float fMin = Util.toFloat(dataset.getString(target, MIN));
			final float fMax = Util.toFloat(dataset.getString(target, MAX));

			if(type.length() == 0 || type.equals(STRING))
			{
				return validateString(value, minLength, maxLength, regExp, required);
			}
			else if(type.equals(INTEGER))
			{
				return validateInteger(value, min, max, required);
			}
			else if(type.equals(FLOAT))
			{
				return validateFloat(value, fMin, fMax, regExp, required);
			}

			return false;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		return false;
	}

}
