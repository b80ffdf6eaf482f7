// Stand-in for the Impala catalog service Thrift interface: only the structs, enums and the
// three service methods that 007_chive calls.

namespace java com.wellerix.impala.thrift

enum TStatusCode {
  OK = 0,
  INTERNAL_ERROR = 1
}

enum TCatalogObjectType {
  DATABASE = 1
}

enum TDdlType {
  CREATE_DATABASE = 0,
  CREATE_FUNCTION = 1,
  DROP_FUNCTION = 2
}

struct TStatus {
  1: required TStatusCode status_code
  2: list<string> error_msgs
}

struct TFunctionName {
  1: optional string db_name
  2: required string function_name
}

struct TColumnType {
  1: optional string type_name
}

struct TFunction {
  1: required TFunctionName name
  2: required list<TColumnType> arg_types
  3: required bool has_var_args
  4: optional string signature
  5: optional string hdfs_location
}

struct TDatabase {
  1: required string db_name
}

struct TCatalogObject {
  1: optional TCatalogObjectType type
  2: optional TDatabase db
}

struct TCreateDbParams {
  1: required string db
  2: optional string comment
  3: optional string location
  4: optional bool if_not_exists
}

struct TCreateFunctionParams {
  1: required TFunction fn
}

struct TDropFunctionParams {
  1: required TFunctionName fn_name
  2: required list<TColumnType> arg_types
  3: required bool if_exists
  4: optional string signature
}

struct TDdlExecRequest {
  1: optional TDdlType ddl_type
  2: optional TCreateDbParams create_db_params
  3: optional TCreateFunctionParams create_fn_params
  4: optional TDropFunctionParams drop_fn_params
}

struct TCatalogUpdateResult {
  1: required TStatus status
}

struct TDdlExecResponse {
  1: required TCatalogUpdateResult result
}

struct TGetFunctionsRequest {
  1: optional string db_name
}

struct TGetFunctionsResponse {
  1: optional TStatus status
  2: optional list<TFunction> functions
}

struct TGetCatalogObjectRequest {
  1: optional TCatalogObject object_desc
}

struct TGetCatalogObjectResponse {
  1: optional TCatalogObject catalog_object
}

service CatalogService {
  TDdlExecResponse ExecDdl(1: TDdlExecRequest req)
  TGetFunctionsResponse GetFunctions(1: TGetFunctionsRequest req)
  TGetCatalogObjectResponse GetCatalogObject(1: TGetCatalogObjectRequest req)
}
