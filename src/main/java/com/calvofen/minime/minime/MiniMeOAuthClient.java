/*
 * Declares the Retrofit interfaces for the avatar backend and the plain model classes that their
 * JSON replies are mapped into. The constructor builds one RestAdapter and creates every service
 * proxy from it, so all six share one endpoint, and the getters hand those proxies out. Each
 * service method is asynchronous: it returns void and delivers either the parsed body or a
 * RetrofitError through its Callback. The model classes carry no mapping annotations, so their
 * field names have to match the JSON keys exactly.
 */
package com.calvofen.minime.minime;

import com.calvofen.minime.util.Utils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public class MiniMeOAuthClient {

	/**
	 * Each proxy is created once in the constructor and never reassigned, so repeated getter calls
	 * return the same instance.
	 */
	private ServerItemService serverItemService;
	private UserLoginService userLoginService;
	private UserProfileService userProfileService;
	private UserGiftService userGiftService;
	private GcmRegistrationService gcmRegistrationService;
	private MultiUserProfileService multiUserProfileService;

	/**
	 * Fallback base URL, used only when the minime.api.url system property is not set.
	 */
	private static final String OAUTH_MINIME_TOKEN_URL = "https://api.service.example";


	public MiniMeOAuthClient() {

		// The system property is read once, at construction, so changing it later has no effect on
		// a client that already exists.
		RestAdapter restAdapter = new RestAdapter.Builder()
			.setEndpoint(System.getProperty("minime.api.url", OAUTH_MINIME_TOKEN_URL)).build();

		serverItemService = restAdapter.create(ServerItemService.class);
		userLoginService = restAdapter.create(UserLoginService.class);
		userProfileService = restAdapter.create(UserProfileService.class);
		userGiftService = restAdapter.create(UserGiftService.class);
		gcmRegistrationService = restAdapter.create(GcmRegistrationService.class);
        multiUserProfileService = restAdapter.create(MultiUserProfileService.class);
	}

	public ServerItemService getServerItemService() {
		return serverItemService;
	}

	public UserLoginService getUserLoginService() {
		return userLoginService;
	}

	public UserProfileService getUserProfileService() {
		return userProfileService;
	}

    public UserGiftService getUserGiftService() {
        return userGiftService;
    }
    public GcmRegistrationService getGcmRegistrationService() {
        return gcmRegistrationService;
    }
    public MultiUserProfileService getMultiUserProfileService() {
        return multiUserProfileService;
    }

	public interface ServerItemService {
		/**
		 * Uses the same path as getServerAllItems; the only difference is the category query
		 * parameter, which Retrofit leaves out of the URL when it is null.
		 */
		@GET("/v1/items")
		public void getServerItemsByCategory(@Query("category") String category,
											 Callback<ArrayList<AvatarItem>> callback);

		@GET("/v1/items")
		public void getServerAllItems(Callback<ArrayList<AvatarItem>> callback);

		/**
		 * Fetches only the catalog's version record, parsed into Store rather than into an item
		 * list.
		 */
		@GET("/v1/items/version")
		public void getStoreVersion(Callback<Store> callback);

	}

	public interface UserLoginService {
		/**
		 * Sends a form-encoded token request. Retrofit skips fields whose value is null, so a
		 * password grant can pass a null refresh token and a refresh grant can pass a null
		 * password, which is how MiniMeSession calls it.
		 */
		@FormUrlEncoded
		@POST("/oauth/token")
		void login(@Field("username") String username, @Field("password") String password,
				   @Field("grant_type") String grantType,
				   @Field("refresh_token") String refreshToken,
				   Callback<User> cb);

	}



	public interface UserProfileService {

		/**
		 * Every method in this interface takes the complete Authorization header value and sends
		 * it as given. This one sends the caller's Utils.TypedJsonString as the body and maps the
		 * reply into User, the same token-pair type that login returns.
		 */
		@PUT("/v1/me/user")
		public void setProfile(@Header("Authorization") String auth_header,
							   @Body Utils.TypedJsonString data,
							   Callback<User> cb);

		/**
		 * api_version is a boxed Double, so passing null drops the parameter from the URL instead
		 * of sending a default value.
		 */
		@GET("/v1/me/user")
		public void getProfile(@Header("Authorization") String auth_header,
								 @Query("api_version") Double api_version,
								 Callback<Profile> cb);

		@GET("/v1/me/items")
		public void getItems(@Header("Authorization") String auth_header,
							 Callback<ArrayList<AvatarItem>> cb);

		/**
		 * item_id goes in the query string rather than the body, even though this is a POST. The
		 * reply is a BuyItem.
		 */
		@POST("/v1/me/items")
        void buyItem(
                @Header("Authorization") String auth_header,
                @Query("item_id") String item_id, Callback<BuyItem> cb);

		/**
		 * Posts the caller's JSON to the receipts path and maps the reply into a full Profile, not
		 * a User.
		 */
		@POST("/v1/me/receipts/google")
        void confirmIAPTransaction(
                @Header("Authorization") String auth_header,
                @Body Utils.TypedJsonString request,
                Callback<Profile> cb);
	}

	public interface UserGiftService {

		/**
		 * collected is a primitive boolean, so it can never be null and is always present in the
		 * query string.
		 */
		@GET("/v1/me/gifts/received")
        void getReceivedGift(
				@Header("Authorization") String auth_header,
                @Query("collected") boolean collected,
				Callback<ArrayList<Gift>> cb);

        /**
         * The reply has the same Gift list shape as getReceivedGift.
         */
        @PUT("/v1/me/gifts/collect")
        void collectGift(
                @Header("Authorization") String auth_header,
                @Body Utils.TypedJsonString request,
                Callback<ArrayList<Gift>> cb);

	}


	public interface GcmRegistrationService {

		/**
		 * The adapter's converter, Gson by default in Retrofit, serializes the body object, so
		 * RegistrationBody's three field names become the JSON keys. The reply body is converted
		 * to a String.
		 */
		@POST("/v1/me/devices")
		void registerDeviceToServer(
			@Header("Authorization") String auth_header,
			@Body
			RegistrationBody regBody,
			Callback<String> cb);

		/**
		 * Retrofit substitutes the given value for {path} and URL-encodes it by default.
		 */
		@DELETE("/v1/me/devices/{path}")
		public void unregisterDeviceFromServer(
			@Header("Authorization")
			String auth_header,
			@Path("path") String path,
			Callback<String> cb);
	}

    public interface MultiUserProfileService {

        /**
         * Maps the reply into a single Profile.avatars element, not a whole Profile.
         */
        @POST("/v1/me/avatars")
        void setAvatar(
                @Header("Authorization") String auth_header,
                @Body Utils.TypedJsonString request,
                Callback<Profile.avatars> cb);

        /**
         * avatarId fills the {id} segment: the avatar id from Profile.avatars.
         */
        @PUT("/v1/me/avatars/{id}")
        void updateAvatar(
                @Header("Authorization") String auth_header,
                @Path("id") String avatarId,
                @Body Utils.TypedJsonString request,
                Callback<User> cb);

        /**
         * Uses the same {id} segment as updateAvatar, but sends no body, and reads the reply as a
         * String.
         */
        @DELETE("/v1/me/avatars/{id}")
        void deleteAvatar(
                @Header("Authorization") String auth_header,
                @Path("id") String avatarId,
                Callback<String> cb);

    }

	/**
	 * device_type is fixed at "GCM" for every instance; only token and app_version vary. The
	 * fields are package-private, but Gson reads them by reflection, so they are still serialized.
	 */
	public static class RegistrationBody {

		public RegistrationBody(String token, String app_version) {
			this.token = token;
			this.app_version = app_version;
		}
		
		String device_type = "GCM";
		String token;
		String app_version;

	}



	/**
	 * The fields are final and have a constructor, but Gson sets them by reflection, so the JSON
	 * keys access_token and refresh_token must match these names.
	 */
	static public class User {
		public final String access_token;
		public final String refresh_token;
		User(String token, String refresh) {
			access_token = token;
			refresh_token = refresh;
		}
	}

	/**
	 * id is a String while item_id is an int. item nests the gifted item's details and from_user
	 * nests the sender's.
	 */
	static public class Gift {
		public final Item item;
        public final String id;
        public final String collected_at;
        public final String created_at;
        public final int item_id;
        public final FromUser from_user;

		Gift(Item item,  String id, int item_id,  String collected_at, String created_at,  FromUser from_user) {
			this.item = item;
            this.id = id;
            this.collected_at = collected_at;
            this.created_at = created_at;
            this.item_id = item_id;
            this.from_user = from_user;
		}
        public class FromUser{
            public String migme_id;
            public String migme_username;
        }

        public class Item{
            public String category;
            public String description;
            public int id;
            public String image_url;
            public String name;
            public String preview_image_url;
            public String preview_svg_url;
            public int price;
            public int priority;
            public boolean published;
        }
	}

	/**
	 * avatar is a single set of parts. avatars is an array of named entries, each wrapping the
	 * same parts in data along with timestamps and a user_id.
	 */
	static public class Profile {

		public final String migme_username;
		public final int credits;
		public final avatar avatar;
		public final avatars[] avatars;

		Profile(	
			String migme_username, 
			int  credits,
			avatar avatar,
			avatars[] avatars) {

			this.migme_username = migme_username;
			this.credits = credits;
			this.avatar = avatar;
			this.avatars = avatars;
		}

		/**
		 * All fifteen part classes have the same two fields, a color string and a numeric id. The
		 * fields declared after the classes are what map to JSON keys.
		 */
		public class avatar
		{
			public class face{
                public String color;
                public int id;
			}

			public class hair_front{
                public String color;
                public int id;
			}

			public class hair_back{
                public String color;
                public int id;
			}

			public class eyes{
                public String color;
                public int id;
			}

			public class mouth{
                public String color;
                public int id;
			}
			
			public class nose{
                public String color;
                public int id;
			}
			
			public class facial{
                public String color;
                public int id;
			}
	
			public class cheeks{
                public String color;
                public int id;
			}
	
			public class specs{
                public String color;
                public int id;
			}

			public class accessory{
                public String color;
                public int id;
			}
	
			public class top{
                public String color;
                public int id;
			}
	
			public class bottom{
                public String color;
                public int id;
			}

			public class shoes{
                public String color;
                public int id;
			}

			public class backdrop{
                public String color;
                public int id;
			}

			public class speech{
                public String color;
                public int id;
			}



			public facial facial;
			public face face;
			public hair_front hair_front;
			public hair_back hair_back;
			public eyes eyes;
			public mouth mouth;
			public nose nose;
			public cheeks cheeks;
			public specs specs;
			public accessory accessory;
			public top top;
			public bottom bottom;
			public shoes shoes;
			public backdrop backdrop;
			public speech speech;
		}

        /**
         * id is an int here, so a caller must convert it to a String before passing it as avatarId
         * to updateAvatar or deleteAvatar.
         */
        public class avatars
        {
            public int id;
            public String name;
            public data data;
            public String created_at;
            public String updated_at;
            public int user_id;
            /**
             * Holds the same fifteen parts as Profile.avatar, but as its own nested types. Values
             * therefore can't be assigned between the two without copying color and id field by
             * field.
             */
            public class  data
            {
                public speech speech;
                public backdrop backdrop;
                public shoes shoes;
                public bottom bottom;
                public top top;
                public accessory accessory;
                public specs specs;
                public face face;
                public nose nose;
                public mouth mouth;
                public cheeks cheeks;
                public eyes eyes;
                public hair_front hair_front;
                public facial facial;
                public hair_back hair_back;

                public class speech {
                    public String color;
                    public int id;
                }
                public class backdrop {
                    public String color;
                    public int id;
                }
                public class shoes {
                    public String color;
                    public int id;
                }
                public class bottom {
                    public String color;
                    public int id;
                }
                public class top {
                    public String color;
                    public int id;
                }
                public class accessory {
                    public String color;
                    public int id;
                }
                public class specs {
                    public String color;
                    public int id;
                }
                public class face {
                    public String color;
                    public int id;
                }
                public class nose {
                    public String color;
                    public int id;
                }
                public class mouth {
                    public String color;
                    public int id;
                }
                public class cheeks {
                    public String color;
                    public int id;
                }
                public class eyes {
                    public String color;
                    public int id;
                }
                public class hair_front {
                    public String color;
                    public int id;
                }
                public class facial {
                    public String color;
                    public int id;
                }
                public class hair_back {
                    public String color;
                    public int id;
                }
            }
        }

	}
	/**
	 * All four fields are strings, including credits, so any numeric use needs parsing.
	 */
	static public class BuyItem
	{
        public String credits;
        public String user_id;
        public String item_id;
        public String id;

	}

	/**
	 * Returned by getStoreVersion; version is an int and updated_at is a plain string.
	 */
	static public class Store {
		public final int version;
		public final String updated_at;
		Store(int version,  String updated_at) {
			this.version = version;
			this.updated_at = updated_at;
		}
	}

   /**
    * Element type for both list calls in ServerItemService and for UserProfileService.getItems.
    * price and priority are ints, and the timestamps are strings.
    */
   static public class AvatarItem{
       public String author;
       public String category;
       public String created_at;
       public String description;
       public String google_play_product_id;
       public int id;
       public String image_url;
       public String migme_product_id;
       public String name;
       public String preview_image_url;
       public String preview_svg_url;
       public int price;
       public int priority;
       public boolean published;
       public String updated_at;

    }
}
