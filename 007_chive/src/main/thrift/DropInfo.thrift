// A dropped table or partition, written to incremental export files as a drop record.

namespace java com.wellerix.enterprise.chive

struct DropInfo {
  1: string dbName
  2: string tblName
  3: map<string, string> partKeyValues
}
