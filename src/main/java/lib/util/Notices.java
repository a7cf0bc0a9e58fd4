/*
 * Holds result messages as a list whose get returns "" for null elements and whose toString prints
 * "index=value" pairs, e.g. "Notices[0=a, 1=b]" with the full class name.
 */
package lib.util;

import java.util.ArrayList;

/**
 * 処理結果戻しリストクラス.
 * 
 * <pre>
 * 詳細メッセージ戻し情報を保持ます。
 * </pre>
 */
public class Notices extends ArrayList<String>
{
	private static final long serialVersionUID = 1L;

	private static final String EMPTY_STRING = "";
	
	@Override
	public String get(int index)
	{
		String value = super.get(index);
		
		if (value == null)
		{
			return EMPTY_STRING;
		}

		return value;
	}
	
	/**
	 * このリストをわかりやすい文字列に変換します.
	 * 
	 * @return 置き換え文字列。
	 */
	@Override
	public String toString()
	{
		StringBuffer work = new StringBuffer();

		work.append(getClass().getName() + "[");

		for (int index = 0; index < size(); index ++)
		{
			String value = get(index);

			if (index > 0)
			{
				work.append(", ");
			}

			work.append("" + index + "=" + value);
		}

		work.append("]");

		return work.toString();
	}
}
