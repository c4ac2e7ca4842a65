/*
 * Holds the result codes the plugin hands to callers. Each enum pairs its constants with an
 * explicit numeric code, and AccountType also with a string code, instead of relying on ordinals.
 * Every fromValue goes through one shared linear lookup. GetClusterDataResponse also carries a
 * json body and an error text on its constants, which DSNetworkService sets before passing a
 * constant to a callback.
 */
package cards.digitalstar.digitalstarcards;

import android.text.TextUtils;

public class DSResponses {
	
	private DSResponses() {}
	
	public static interface NumericType {
		int getNumericType();
	}
	
	public static interface StringType {
		String getStringType();
	}
	
	/**
	 * Scans values in declaration order and returns the first constant whose numeric code equals
	 * an Integer argument, or whose string code equals a String argument; TextUtils.equals treats
	 * two nulls as equal. No match, or an argument of another type, returns null. For example,
	 * GetClusterDataResponse.fromValue(3) boxes 3 and returns EmptyClusterData, while fromValue(7)
	 * returns null.
	 */
	@SuppressWarnings("hiding")
	private static <EnumType> EnumType EnumFromValue(EnumType[] values, Object d) {
		for(EnumType type : values) {
			if(d instanceof Integer && type instanceof NumericType) {
				NumericType n_type = (NumericType)type;
				if(n_type.getNumericType() == (Integer)d) {
					return type;
				}
			}
			if(d instanceof String && type instanceof StringType) {
				StringType s_type = (StringType)type;
				if(TextUtils.equals(s_type.getStringType(), (String)d)) {
					return type;
				}
			}
		}
		return null;
	}
	
	public enum ServerType implements NumericType{
		Production(0),
		Development(1);
		
		private int n_type;
		ServerType(int n) { n_type = n; }
		public int getNumericType() { return n_type; }
		public static ServerType fromValue(int n) { return EnumFromValue(ServerType.values(), n); }
	}
	public enum InitResponse implements NumericType {
		FinishedSuccessfully(0),
		InvalidServiceID(1),
        InvalidApiKey(2),
		InvalidContext(3),
        InvalidClusterId(4);

		private int n_type;
		InitResponse(int n) { n_type = n; }
		public int getNumericType() { return n_type; }
		public static InitResponse fromValue(int n) { return EnumFromValue(InitResponse.values(), n); }
	};
	public enum AppStartResponse implements NumericType {
		FinishedSuccessfully(0),
		InvalidInit(1),
		InternetConnectionError(2);
		
		private int n_type;
		AppStartResponse(int n) { n_type = n; }
		public int getNumericType() { return n_type; }
		public static AppStartResponse fromValue(int n) { return EnumFromValue(AppStartResponse.values(), n); }
	}
	/**
	 * Each constant is one process-wide instance, so setJson and setError change shared state.
	 * That state lasts until the next set and is seen by every holder of the constant. Both
	 * setters return the constant itself so calls can be chained.
	 */
	public enum GetClusterDataResponse implements NumericType {
		FinishedSuccessfully(0),
		InvalidInit(1),
		InternetConnectionError(2),
		EmptyClusterData(3),
        MethodHasAlreadyBeenCalled(4);

        public GetClusterDataResponse setError(String error) {
            this.error = error;
            return this;
        }

        public String getError() {
            return error;
        }

        /**
         * Starts as an empty string and changes only through setError.
         */
        private String error = "";

		private int type;
		public int getNumericType() { return type; }
		GetClusterDataResponse(int n) {
			type = n;
		}
		public static GetClusterDataResponse fromValue(int n) { return EnumFromValue(GetClusterDataResponse.values(), n); }
		
		private String json = "";
		public String getJson() {
			return json;
		}
		public GetClusterDataResponse setJson(String json) {
			this.json = json;
			return this;
		}
	}
	/**
	 * The codes are explicit rather than ordinal, so fromValue(0) yields InvalidOfferID and
	 * fromValue(9) yields FinishedSuccessfully.
	 */
	public enum OpenOfferResponse implements NumericType {
		FinishedSuccessfully(9),
		InvalidOfferID(0);
		private int type;
		OpenOfferResponse(int n) { type = n; }
		public int getNumericType() { return type; }
		public static OpenOfferResponse fromValue(int n) { return EnumFromValue(OpenOfferResponse.values(), n); }
	}
	/**
	 * No constant has code 2, so fromValue(2) returns null.
	 */
	public enum OpenClusterResponse implements NumericType {
		FinishedSuccessfully(9),
		InvalidClusterID(1),
		InvalidInit(3);
		private int type;
		OpenClusterResponse(int n) { type = n; }
		public int getNumericType() { return type; }
		public static OpenClusterResponse fromValue(int n) { return EnumFromValue(OpenClusterResponse.values(), n); }
	}
	public enum CheckDSCardsInstalledResponse implements NumericType {
		Installed(0),
		Uninstalled(1);
		private int type;
		CheckDSCardsInstalledResponse(int n) { type = n; }
		public int getNumericType() { return type; }
		public static CheckDSCardsInstalledResponse fromValue(int n) { return EnumFromValue(CheckDSCardsInstalledResponse.values(), n); }
	}
	public enum UserSolvencyType implements NumericType {
		NoPay(0),
		SeldomPay(1),
		RegularlyPay(2);
		
		private int n_type;
		public int getNumericType() { return n_type; }
		UserSolvencyType(int n){
			n_type = n;
		}
		public static UserSolvencyType fromValue(int n) { return EnumFromValue(UserSolvencyType.values(), n); }
	}
	
	/**
	 * The only enum with both kinds of code: fromValue("advId") and fromValue(3) both give
	 * AdvertisingID.
	 */
	public enum AccountType implements NumericType, StringType {
		AdvertisingID(3, "advId");
		
		private String s_type;
		private int n_type;
		public String getStringType() { return s_type; }
		public int getNumericType() { return n_type; }
		AccountType(int n, String s){
			n_type = n;
			s_type = s;
		}
		public static AccountType fromValue(String n) { return EnumFromValue(AccountType.values(), n); }
		public static AccountType fromValue(int n) { return EnumFromValue(AccountType.values(), n); }
	}
}
