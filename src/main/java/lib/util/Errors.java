/*
 * Keeps error messages both as list elements, in insertion order, and in a LinkedHashMap from key
 * to message for lookup by field. Both add methods skip null or empty messages and otherwise
 * update the list and the map together. Unkeyed messages get keys such as "#2" from keyIndex.
 */
package lib.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 入力チェック戻しリストクラス.
 * 
 * <pre>
 * エラーメッセージ戻し情報を保持ます。
 * </pre>
 */

public class Errors extends ArrayList<String>
{
	private static final long serialVersionUID = 1L;

	private static final String EMPTY_STRING = "";

	/**
	 * A repeated key replaces the earlier message but keeps its position, while the list still
	 * holds both, so the list and the map can differ in size.
	 */
	private Map<String, String> keysMap = new LinkedHashMap<String, String>();

	/**
	 * Counts every stored message, so after add("name","x") an unkeyed add gets "#1".
	 */
	private int keyIndex = 0;

	/**
	 * 入力チェックエラーメッセージを追加します.
	 * 
	 * @param key キー名。
	 * @param msg エラーメッセージ。
	 * 
	 * @return true:処理成功　false:処理失敗。
	 */
	public boolean add(String key, String msg)
	{
		if (msg == null || msg.length() == 0)
		{
			return false;
		}
		
		// Calls super.add so the overridden add(String) does not register a second "#n" key.
		super.add(msg);

		if (key == null || key.length() == 0)
		{
			key = "#" + keyIndex;
		}

		keysMap.put(key, msg);

		keyIndex ++;

		return true;
	}

	@Override
	public boolean add(String msg)
	{
		if (msg == null || msg.length() == 0)
		{
			return false;
		}
		
		super.add(msg);

		String key = "#" + keyIndex;

		keysMap.put(key, msg);

		keyIndex ++;
		
		return true;
	}

	/**
	 * Returns "" rather than null for an unknown key.
	 */
	public String get(String key)
	{
		if (keysMap == null)
		{
			return EMPTY_STRING;
		}

		String value = keysMap.get(key);
		
		if (value == null)
		{
			return EMPTY_STRING;
		}

		return value;
	}
	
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
	 * キーリストを取得します.
	 * 
	 * @return キーリスト。
	 */
	public List<String> getKeys()
	{
		List<String> ret = new ArrayList<String>();
		
		if (keysMap == null)
		{
			return ret;
		}

		Set<String> keySet = keysMap.keySet();
		for (String e : keySet)
		{
			ret.add(e);
		}

		return ret;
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

		if (keysMap != null)
		{
			int index = 0;

			Set<String> keySet = keysMap.keySet();
			for (String key : keySet)
			{
				String value = get(key);

				if (index > 0)
				{
					work.append(", ");
				}

				work.append(key + "=" + value);

				index ++;
			}
		}

		work.append("]");

		return work.toString();
	}
}
