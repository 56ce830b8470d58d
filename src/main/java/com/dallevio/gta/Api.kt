/*
 * Declares the app's HTTP endpoints as a Retrofit service interface. Each method maps to one
 * relative path under a language-code prefix and returns an unexecuted Call, whose response is
 * converted to the named bean type. Nothing goes over the network until the caller runs the Call
 * with execute or enqueue. Most methods take their language code, Authorization value and currency
 * from defaults imported from the datasource Api members. Kotlin evaluates those defaults each
 * time a call leaves the argument out, so a changed language or token reaches every Call created
 * afterwards.
 */
package com.dallevio.gta

import com.dallevio.gta.bean.AnnounceData
import com.dallevio.gta.bean.AnnouncePhoneData
import com.dallevio.gta.bean.BannerData
import com.dallevio.gta.bean.CategoryAnnounceData
import com.dallevio.gta.bean.CategoryData
import com.dallevio.gta.bean.CategoryDealerData
import com.dallevio.gta.bean.CityData
import com.dallevio.gta.bean.DealerFeedbackData
import com.dallevio.gta.bean.DealerPhoneData
import com.dallevio.gta.bean.NewData
import com.dallevio.gta.bean.WikiBrandData
import com.dallevio.gta.bean.WikiCategoryData
import com.dallevio.gta.bean.WikiInfoData
import com.dallevio.gta.bean.WikiModelData
import com.dallevio.gta.bean.chat.ChatData
import com.dallevio.gta.bean.chat.ChatInfoData
import com.dallevio.gta.bean.favorite.FavoriteAdd
import com.dallevio.gta.bean.favorite.FavoriteId
import com.dallevio.gta.bean.favorite.FavoriteShow
import com.dallevio.gta.bean.feedback.FeedbackInfoData
import com.dallevio.gta.bean.filter.FilterBrand
import com.dallevio.gta.bean.filter.FilterLineup
import com.dallevio.gta.bean.filter.FilterOption
import com.dallevio.gta.bean.form.FormData
import com.dallevio.gta.bean.form.FormInfo
import com.dallevio.gta.bean.intro.Register
import com.dallevio.gta.bean.notifi.Notify
import com.dallevio.gta.bean.post_ads.BoostList
import com.dallevio.gta.bean.post_ads.PostBrand
import com.dallevio.gta.bean.post_ads.PostCreate
import com.dallevio.gta.bean.post_ads.PostEdit
import com.dallevio.gta.bean.post_ads.PostInfo
import com.dallevio.gta.bean.post_ads.PostLineup
import com.dallevio.gta.bean.post_ads.PostLineupOption
import com.dallevio.gta.bean.post_ads.PostOption
import com.dallevio.gta.bean.radar.RadarData
import com.dallevio.gta.bean.user.User
import com.dallevio.gta.datasource.Api.appCurrency
import com.dallevio.gta.datasource.Api.language
import com.dallevio.gta.datasource.Api.oauth2Token
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

/**
 * Every path begins with {lang_code} and has no leading slash. Retrofit therefore resolves it
 * against the path of whatever base URL the service is built with, and does not replace that path.
 */
interface Api {

    /**
     * Nothing in this interface reads these constants, so which one serves as the base URL is
     * decided where the Retrofit instance is built.
     */
    companion object {
        const val URL = "https://portal.example"

        const val HOST = "https://api.portal.example"
    }

    /**
     * Each field is sent as its own multipart part. Each RequestBody carries its own media type,
     * so the caller decides how username and name are encoded.
     */
    @POST("{lang_code}/auth/register")
    @Multipart
    fun register(
        @Path("lang_code") lang_code: String = language,
        @Part("username") username: RequestBody,
        @Part("name") name: RequestBody
    ): Call<Register>


    /**
     * Retrofit leaves a null fbToken out of the body, so a login without a push token sends only
     * username and password. No Authorization header is declared here.
     */
    @POST("{lang_code}/auth/login")
    @Multipart
    fun login(
        @Path("lang_code") lang_code: String = language,
        @Part("username") username: RequestBody,
        @Part("password") password: RequestBody,
        @Part("fbToken") fbToken: RequestBody?
    ): Call<Register>


    /**
     * Takes only the username. Like register and login, it declares no Authorization header.
     */
    @POST("{lang_code}/auth/reset")
    @Multipart
    fun reset(
        @Path("lang_code") lang_code: String = language,
        @Part("username") username: RequestBody
    ): Call<Register>


    /**
     * Declares no Authorization header, so the caller needs no token for this list.
     */
    @GET("{lang_code}/banner/list")
    fun banner(
        @Path("lang_code") lang_code: String = language
    ): Call<BannerData>


    @GET("{lang_code}/news/list")
    fun newList(
        @Path("lang_code") lang_code: String = language
    ): Call<NewData>


    /**
     * Returns the same NewData type as newList, so a single item is read through the list bean.
     */
    @GET("{lang_code}/news/index/{news_id}")
    fun newInfo(
        @Path("lang_code") lang_code: String = language,
        @Path("news_id") newsId: String
    ): Call<NewData>


    /**
     * announceId defaults to null, and Retrofit drops a null query, so the plain call requests
     * category/list with no id. Passing "5" adds ?id=5.
     */
    @GET("{lang_code}/category/list")
    fun category(
        @Path("lang_code") lang_code: String = language,
        @Query("id") announceId: String? = null
    ): Call<CategoryData>


    /**
     * The oauth2Token default is inserted verbatim as the Authorization header value. Any scheme
     * prefix must already be part of that value.
     */
    @GET("{lang_code}/user/info")
    fun userInfo(
        @Path("lang_code") lang_code: String = language,
        @Header("Authorization") token: String = oauth2Token
    ): Call<User>


    /**
     * This is a POST, but its inputs travel as query parameters and Retrofit sends an empty body.
     * Both inputs are Strings, so page 2 is passed as "2", giving ?cat_id=…&page=2.
     */
    @POST("{lang_code}/announcement/index")
    fun postInfo(
        @Path("lang_code") lang_code: String = language,
        @Query("cat_id") cat_id: String,
        @Query("page") page: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<PostInfo>

    /**
     * Loads one announcement by path id into PostEdit. Like postInfo, it is a POST with no body
     * and the token header.
     */
    @POST("{lang_code}/announcement/show/{id}")
    fun postShow(
        @Path("lang_code") lang_code: String = language,
        @Path("id") id: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<PostEdit>


    /**
     * The response is read as a String rather than a bean. Retrofit's built-in converters cannot
     * produce String, so the Retrofit instance must register a converter that can.
     */
    @POST("{lang_code}/announcement/delete/{id}")
    fun postDelete(
        @Path("lang_code") lang_code: String = language,
        @Path("id") id: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<String>

    /**
     * Used with postModels, postOptions and postLineupOptions: each id is placed in the path, and
     * Retrofit URL-encodes it as a path segment.
     */
    @GET("{lang_code}/announcement/brands/{category_id}")
    fun postBrand(
        @Path("lang_code") lang_code: String = language,
        @Path("category_id") category_id: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<PostBrand>


    @GET("{lang_code}/announcement/lineups/{brand_id}")
    fun postModels(
        @Path("lang_code") lang_code: String = language,
        @Path("brand_id") brand_id: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<PostLineup>


    @GET("{lang_code}/announcement/options/{category_id}")
    fun postOptions(
        @Path("lang_code") lang_code: String = language,
        @Path("category_id") category_id: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<PostOption>


    @GET("{lang_code}/announcement/lineup/{model_id}")
    fun postLineupOptions(
        @Path("lang_code") lang_code: String = language,
        @Path("model_id") model_id: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<PostLineupOption>


    /**
     * Named parts use bracketed field names. The unnamed list and image parameters must already be
     * MultipartBody.Part values that carry their own field names. Retrofit skips a null
     * RequestBody, a null Part or a null list, so only name, description and currency are sure to
     * be sent. Translations are keyed to ru whatever lang_code is. category is always put in the
     * query, while a null brand or lineup is dropped.
     */
    @Multipart
    @POST("{lang_code}/announcement/create")
    fun postCreate(
        @Path("lang_code") lang_code: String = language,
        @Query("category") category: String,
        @Query("brand") brand: String?,
        @Query("lineup") lineup: String?,
        @Part("Product[type]") productType: RequestBody?,
        @Part("ProductTranslation[name][ru]") productName: RequestBody,
        @Part("ProductTranslation[description][ru]") productDesc: RequestBody,
        @Part("Product[km]") productMilleage: RequestBody?,
        @Part("Product[price]") productPrice: RequestBody?,
        @Part("Product[currency]") productCurrency: RequestBody,
        @Part("def_price") productDefPrice: RequestBody?,
        @Part checkListOptions: List<MultipartBody.Part>?,
        @Part singleOptions: List<MultipartBody.Part>?,
        @Part mainImage: MultipartBody.Part?,
        @Part otherImages: List<MultipartBody.Part>?,
        @Part("ProductTranslation[warranty][ru]") productWarranty: RequestBody?,
        @Part("ProductTranslation[delivery][ru]") productDelivery: RequestBody?,
        @Header("Authorization") token: String = oauth2Token
    ): Call<PostCreate>


    /**
     * The body layout matches postCreate, with the announcement id added in the path. Null parts
     * are left out.
     */
    @Multipart
    @POST("{lang_code}/announcement/update/{id}")
    fun postUpdate(
        @Path("lang_code") lang_code: String = language,
        @Path("id") id: String,
        @Query("category") category: String,
        @Query("brand") brand: String?,
        @Query("lineup") lineup: String?,
        @Part("Product[type]") productType: RequestBody?,
        @Part("ProductTranslation[name][ru]") productName: RequestBody,
        @Part("ProductTranslation[description][ru]") productDesc: RequestBody,
        @Part("Product[km]") productMilleage: RequestBody?,
        @Part("Product[price]") productPrice: RequestBody?,
        @Part("Product[currency]") productCurrency: RequestBody,
        @Part("def_price") productDefPrice: RequestBody?,
        @Part checkListOptions: List<MultipartBody.Part>?,
        @Part singleOptions: List<MultipartBody.Part>?,
        @Part mainImage: MultipartBody.Part?,
        @Part otherImages: List<MultipartBody.Part>?,
        @Part("ProductTranslation[warranty][ru]") productWarranty: RequestBody?,
        @Part("ProductTranslation[delivery][ru]") productDelivery: RequestBody?,
        @Header("Authorization") token: String = oauth2Token
    ): Call<PostCreate>


    /**
     * The required id and status come first and token and lang_code come last, so a caller can
     * pass the two parts positionally and let the rest default. With Call<Void> the body is
     * discarded, and the outcome comes from the status code alone.
     */
    @Multipart
    @POST("{lang_code}/announcement/switch")
    fun postSwitch(
        @Part("id") id: RequestBody,
        @Part("status") status: RequestBody,
        @Header("Authorization") token: String = oauth2Token,
        @Path("lang_code") lang_code: String = language
    ): Call<Void>


    /**
     * Follows the postSwitch layout. The announcement id and the image id both travel as multipart
     * parts, not in the path.
     */
    @Multipart
    @POST("{lang_code}/announcement/delete-image")
    fun postDeleteImage(
        @Part("id") id: RequestBody,
        @Part("image_id") image_id: RequestBody,
        @Header("Authorization") token: String = oauth2Token,
        @Path("lang_code") lang_code: String = language
    ): Call<Void>


    /**
     * Declares no Authorization header.
     */
    @GET("{lang_code}/boost/list")
    fun boostList(
        @Path("lang_code") lang_code: String = language
    ): Call<BoostList>


    /**
     * Each element of types must be a pre-built part. The list must hold at least one part,
     * because OkHttp will not build an empty multipart body.
     */
    @Multipart
    @POST("{lang_code}/announcement/boost/{id}")
    fun postBoost(
        @Path("id") id: String,
        @Part types: MutableList<MultipartBody.Part>,
        @Header("Authorization") token: String = oauth2Token,
        @Path("lang_code") lang_code: String = language
    ): Call<Void>

    /**
     * Each map entry becomes one query parameter, added before page. For example, mapOf("k" to
     * "v") with page "1" yields ?k=v&page=1. The key and value types are non-null, which matches
     * Retrofit's refusal of null QueryMap entries.
     */
    @GET("{lang_code}/category/announcements/{service_id}")
    fun categoryAnnounce(
        @Path("lang_code") lang_code: String = language,
        @Path("service_id") serviceId: String,
        @QueryMap filter: Map<String, String>,
        @Query("page") page: String
    ): Call<CategoryAnnounceData>


    /**
     * appCurrency is read when the Call is created and sent as the currency query.
     */
    @GET("{lang_code}/announce/index/{announce_id}")
    fun announce(
        @Path("lang_code") lang_code: String = language,
        @Path("announce_id") announceId: String,
        @Query("currency") currency: String = appCurrency
    ): Call<AnnounceData>


    /**
     * The announcement id goes in the id query rather than the path. No token header is declared.
     */
    @GET("{lang_code}/announce/show-number")
    fun announcePhone(
        @Path("lang_code") lang_code: String = language,
        @Query("id") announceId: String
    ): Call<AnnouncePhoneData>

    /**
     * A POST with no body that relies only on the token header to say whose favorites are meant.
     */
    @POST("{lang_code}/favorite/get-ids")
    fun favoriteIds(
        @Path("lang_code") lang_code: String = language,
        @Header("Authorization") token: String = oauth2Token
    ): Call<FavoriteId>


    /**
     * The id is sent as a multipart part, unlike favoriteIds, which sends no body.
     */
    @Multipart
    @POST("{lang_code}/favorite/add")
    fun favoriteAdd(
        @Path("lang_code") lang_code: String = language,
        @Part("id") id: RequestBody,
        @Header("Authorization") token: String = oauth2Token
    ): Call<FavoriteAdd>


    /**
     * Pages through favorites by category, using query parameters on a POST in the same way
     * postInfo does.
     */
    @POST("{lang_code}/favorite/show")
    fun favoriteShow(
        @Path("lang_code") lang_code: String = language,
        @Query("cat_id") cat_id: String,
        @Query("page") page: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<FavoriteShow>


    @GET("{lang_code}/dealer/list/{service_id}")
    fun categoryDealer(
        @Path("lang_code") lang_code: String = language,
        @Path("service_id") serviceId: String,
        @Query("page") page: String
    ): Call<CategoryDealerData>


    /**
     * The default "" is not null, so Retrofit still adds the key, producing ?city_id= with no
     * value. mapRadar behaves the same way.
     */
    @GET("{lang_code}/service/list/{service_id}")
    fun categoryService(
        @Path("lang_code") lang_code: String = language,
        @Path("service_id") serviceId: String,
        @Query("city_id") city_id: String = ""
    ): Call<CategoryDealerData>


    /**
     * dealer and service both decode into CategoryDealerData and both use a dealer_id path name.
     * They differ only in path prefix.
     */
    @GET("{lang_code}/dealer/show/{dealer_id}")
    fun dealer(
        @Path("lang_code") lang_code: String = language,
        @Path("dealer_id") dealerId: String
    ): Call<CategoryDealerData>

    @GET("{lang_code}/service/show/{dealer_id}")
    fun service(
        @Path("lang_code") lang_code: String = language,
        @Path("dealer_id") dealerId: String
    ): Call<CategoryDealerData>


    /**
     * Like announcePhone, the id travels as a query, and no token header is declared.
     */
    @GET("{lang_code}/dealer/show-number")
    fun dealerPhone(
        @Path("lang_code") lang_code: String = language,
        @Query("id") dealerId: String
    ): Call<DealerPhoneData>

    /**
     * Despite the dealer naming, this requests the service reviews path.
     */
    @GET("{lang_code}/service/reviews/{dealer_id}")
    fun dealerFeedback(
        @Path("lang_code") lang_code: String = language,
        @Path("dealer_id") dealerId: String
    ): Call<DealerFeedbackData>


    @GET("{lang_code}/city/list")
    fun city(
        @Path("lang_code") lang_code: String = language
    ): Call<CityData>

    @GET("{lang_code}/map/radar")
    fun mapRadar(
        @Path("lang_code") lang_code: String = language,
        @Query("city_id") city_id: String = ""
    ): Call<RadarData>


    @GET("{lang_code}/wiki/category")
    fun wikiCategory(
        @Path("lang_code") lang_code: String = language
    ): Call<WikiCategoryData>


    /**
     * page and q are both required. Retrofit URL-encodes q, so free search text with spaces or
     * symbols is escaped.
     */
    @GET("{lang_code}/wiki/list/{category_id}")
    fun wikiBrand(
        @Path("lang_code") lang_code: String = language,
        @Path("category_id") categoryId: String,
        @Query("page") page: String,
        @Query("q") text: String
    ): Call<WikiBrandData>


    @GET("{lang_code}/wiki/show/{brand_id}")
    fun wikiModel(
        @Path("lang_code") lang_code: String = language,
        @Path("brand_id") brandId: String
    ): Call<WikiModelData>


    @GET("{lang_code}/wiki/lineup/{lineup_id}")
    fun wikiInfo(
        @Path("lang_code") lang_code: String = language,
        @Path("lineup_id") lineupId: String
    ): Call<WikiInfoData>


    @GET("{lang_code}/category/brands/{category_id}")
    fun filterBrand(
        @Path("lang_code") lang_code: String = language,
        @Path("category_id") category_id: String
    ): Call<FilterBrand>


    /**
     * Retrofit only reads the map when building the URL, so a read-only map of the same entries
     * would produce the same request. filterOption takes its options the same way.
     */
    @GET("{lang_code}/category/lineups/{category_id}")
    fun filterLineup(
        @Path("lang_code") lang_code: String = language,
        @Path("category_id") category_id: String,
        @QueryMap options: MutableMap<String, String>
    ): Call<FilterLineup>


    @GET("{lang_code}/category/options/{category_id}")
    fun filterOption(
        @Path("lang_code") lang_code: String = language,
        @Path("category_id") category_id: String,
        @QueryMap options: MutableMap<String, String>
    ): Call<FilterOption>


    /**
     * feedbackUpdate uses the same layout. serviceId and the two parts come first, and the
     * defaulted token and lang_code come last.
     */
    @Multipart
    @POST("{lang_code}/review/add/{service_id}")
    fun feedbackAdd(
        @Path("service_id") serviceId: String,
        @Part("rating") rating: RequestBody,
        @Part("comment") comment: RequestBody,
        @Header("Authorization") token: String = oauth2Token,
        @Path("lang_code") lang_code: String = language
    ): Call<String>


    /**
     * Uses the same service id as feedbackAdd and feedbackUpdate, and posts no body, only the
     * token header.
     */
    @POST("{lang_code}/user/review/{service_id}")
    fun feedbackInfo(
        @Path("lang_code") lang_code: String = language,
        @Path("service_id") serviceId: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<FeedbackInfoData>


    @Multipart
    @POST("{lang_code}/review/update/{service_id}")
    fun feedbackUpdate(
        @Path("service_id") serviceId: String,
        @Part("rating") rating: RequestBody,
        @Part("comment") comment: RequestBody,
        @Header("Authorization") token: String = oauth2Token,
        @Path("lang_code") lang_code: String = language
    ): Call<String>


    /**
     * A null file, password, password_confirm, ucard or fbToken part is left out of the request.
     */
    @Multipart
    @POST("{lang_code}/user/update")
    fun userUpdate(
        @Header("Authorization") token: String = oauth2Token,
        @Part("name") name: RequestBody,
        @Part("city_id") city_id: RequestBody,
        @Part("phone") phone: RequestBody,
        @Part("birthday") birthday: RequestBody,
        @Part file: MultipartBody.Part?,
        @Part("password") password: RequestBody?,
        @Part("password_confirm") password_confirm: RequestBody?,
        @Part("ucard") ucard: RequestBody?,
        @Part("fbToken") fbToken: RequestBody?,
        @Part("push") push: RequestBody,
        @Path("lang_code") lang_code: String = language
    ): Call<User>


    /**
     * The id is sent as a query rather than a path segment.
     */
    @GET("{lang_code}/user/notifications")
    fun userNotification(
        @Path("lang_code") lang_code: String = language,
        @Query("id") id: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<Notify>


    @GET("{lang_code}/user/chats")
    fun userChats(
        @Path("lang_code") lang_code: String = language,
        @Header("Authorization") token: String = oauth2Token
    ): Call<ChatData>


    /**
     * The im value comes from the caller as a query on a POST with no body. userSendMessages sends
     * the same value as a part.
     */
    @POST("{lang_code}/user/messages")
    fun userMessages(
        @Path("lang_code") lang_code: String = language,
        @Query("im") im: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<ChatInfoData>


    /**
     * A null fileType, mime, geo or file part is left out of the request.
     */
    @Multipart
    @POST("{lang_code}/user/send-message")
    fun userSendMessages(
        @Part("im") im: RequestBody,
        @Part("message") message: RequestBody,
        @Part("hasFile") hasFile: RequestBody,
        @Part("fileType") fileType: RequestBody?,
        @Part("mime") mime: RequestBody?,
        @Part("geo") geo: RequestBody?,
        @Part file: MultipartBody.Part?,
        @Header("Authorization") token: String = oauth2Token,
        @Path("lang_code") lang_code: String = language
    ): Call<String>


    /**
     * The page is a String query, so a caller converts page numbers just as for postInfo.
     */
    @GET("{lang_code}/forum/questions")
    fun formList(
        @Path("lang_code") lang_code: String = language,
        @Query("page") page: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<FormData>


    /**
     * The question text is the only part, so its RequestBody must not be null.
     */
    @Multipart
    @POST("{lang_code}/forum/add-question")
    fun formNew(
        @Path("lang_code") lang_code: String = language,
        @Part("question") question: RequestBody,
        @Header("Authorization") token: String = oauth2Token
    ): Call<String>

    /**
     * The form_id from the list goes into the path, and page goes into the query.
     */
    @GET("{lang_code}/forum/answers/{form_id}")
    fun formInfo(
        @Path("lang_code") lang_code: String = language,
        @Path("form_id") form_id: String,
        @Query("page") page: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<FormInfo>


    /**
     * formAnswerDelete and formDelete share the quest_id path name but hit different paths.
     * Passing an id to the wrong one targets a different kind of record.
     */
    @POST("{lang_code}/forum/answerdelete/{quest_id}")
    fun formAnswerDelete(
        @Path("lang_code") lang_code: String = language,
        @Path("quest_id") quest_id: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<String>


    @POST("{lang_code}/forum/delete/{quest_id}")
    fun formDelete(
        @Path("lang_code") lang_code: String = language,
        @Path("quest_id") quest_id: String,
        @Header("Authorization") token: String = oauth2Token
    ): Call<String>


    /**
     * The answer is a multipart part, while the question id is placed in the path.
     */
    @Multipart
    @POST("{lang_code}/forum/answer/{quest_id}")
    fun formAddAnsw(
        @Path("lang_code") lang_code: String = language,
        @Path("quest_id") quest_id: String,
        @Part("answer") answer: RequestBody,
        @Header("Authorization") token: String = oauth2Token
    ): Call<String>


}
