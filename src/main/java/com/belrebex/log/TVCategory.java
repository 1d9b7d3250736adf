package com.belrebex.log;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * log4jのカテゴリを取得するためのクラス
 */
public class TVCategory
{
  /**
   * @param name カテゴリ名
   * @return 指定された名前のlog4jのカテゴリ
   */
  public static Category getInstance(String name) {
    return Logger.getLogger(name);
  }
}
