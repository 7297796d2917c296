package jp.norvemex.sysalor;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * テスト用: Robolectric 4.18.1 のレガシー描画の ImageDecoder には SDK 35 の
 * nCreate(FileDescriptor, long, boolean, Source) が無く、ファイルの画像
 * (ImageView.setImageURI で表紙を表示する BookshelfBaseAdapter.ImageLoadTask)のデコーダーが null になる。
 * 同じファイルを InputStream として読む nCreate(InputStream, byte[], boolean, Source) に渡す。
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, minSdk = 31)
public class ShadowFileImageDecoder extends ShadowImageDecoder {

	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
			throws IOException {
		return ShadowImageDecoder.nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, src);
	}
}
