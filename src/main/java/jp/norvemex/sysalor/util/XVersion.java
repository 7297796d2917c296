/*
 * Holds a three-part dotted version such as "1.2.3" parsed from a string, and compares two
 * versions either on major and minor only or on all three parts.
 */
package jp.norvemex.sysalor.util;

public class XVersion {
	public int Major;
	public int Minor;
	public int Revision;

	public XVersion() {
		this.Major = 0;
		this.Minor = 0;
		this.Revision = 0;
	}

	public XVersion(String format) {
		this.Parse(format);
	}

	// -1 or 0 or 1
	public int CompareTo(XVersion right) {
		// Returns 1, 0 or -1 comparing major then minor; revision is ignored, so 1.2.9 against
		// 1.2.0 gives 0.
		int result = -1;
		if (this.Major >= right.Major) {
			if (this.Major > right.Major)
				result = 1;
			else if (this.Minor >= right.Minor) {
				result = (this.Minor > right.Minor) ? 1 : 0;
			}
		}
		return result;
	}

	public int FullCompareTo(XVersion right) {
		// Like CompareTo, but on equal major and minor it goes on to revision, so 1.2.9 against
		// 1.2.0 gives 1.
		int result = -1;
		if (this.Major >= right.Major) {
			if (this.Major > right.Major)
				result = 1;
			else if (this.Minor >= right.Minor) {
				if (this.Minor > right.Minor) {
					result = 1;
				} else if (this.Revision >= right.Revision) {
					result = (this.Revision > right.Revision) ? 1 : 0;
				}
			}
		}
		return result;
	}

	private void Parse(String format) {
		if (format == null) {
			this.Major = 0;
			this.Minor = 0;
			this.Revision = 0;
		} else {
			// A null, non-numeric or too-short string yields 0.0.0 instead of throwing; when
			// assertions are off, parts beyond the third are ignored.
			String[] numbers = format.split("\\.");

			assert (3 == numbers.length);

			int _Major;
			int _Minor;
			int _Revision;
			// Values go into locals first, so a failure part-way leaves no half-parsed version
			// behind.
			try {
				_Major = Integer.parseInt(numbers[0]);
				_Minor = Integer.parseInt(numbers[1]);
				_Revision = Integer.parseInt(numbers[2]);
			}
			catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				this.Major = 0;
				this.Minor = 0;
				this.Revision = 0;
				return;
			}

			// success
			this.Major = _Major;
			this.Minor = _Minor;
			this.Revision = _Revision;
		}
	}
}
