package jp.norvemex.sysalor.connect;

/**
 * Defaults ask for the first 20 entries, from position 1, in ascending order.
 */
public class GetBookshelfParams {

    //ショップID
    public String shopid = "";

    //端末判別(1:Android)
    public int device = 1;

    //書籍表示種別
    public int bookshelfmode = 0;

    //ソート種別
    public int sort_type = -1;

    //ソート順
    public int sort_dir = 1;

    //検索文字列
    public String searchstring = "";

    //1Pageの取得件数
    public int hits = 20;

    //取得開始位置
    public int start = 1;
}
