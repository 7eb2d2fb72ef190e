/*
 * Declares the backend's HTTP endpoints as Retrofit calls. Each method names a PHP script under
 * ApiClient's base URL, sends its arguments as form fields or multipart parts, and returns an
 * unstarted Call whose JSON body Gson maps to a model class. Callers get an implementation from
 * ApiClient's Retrofit instance through create and must enqueue or execute each Call. Several
 * calls that act for a user send both user_id and uuid.
 */
package com.evlelor.layouts.api

import android.text.Editable

import com.evlelor.layouts.model.AddImg
import com.evlelor.layouts.model.AddLike
import com.evlelor.layouts.model.CocLavel
import com.evlelor.layouts.model.CocType
import com.evlelor.layouts.model.CommunityArray
import com.evlelor.layouts.model.DeleteImg
import com.evlelor.layouts.model.EditProfile
import com.evlelor.layouts.model.FavModel
import com.evlelor.layouts.model.ImgDetail
import com.evlelor.layouts.model.LayoutModel
import com.evlelor.layouts.model.MyImgList
import com.evlelor.layouts.model.Register

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ApiInterface {

    /**
     * The Editable arguments are sent as their current text, because Retrofit falls back to
     * toString for field values that Gson has no converter for.
     */
    @FormUrlEncoded
    @POST("login.php")
    fun doLogin(
        @Field("email") email: Editable,
        @Field("password") password: Editable
    ) : Call<Register>


    /**
     * Registration sends the same two fields as login and maps its reply to the same Register
     * model.
     */
    @FormUrlEncoded
    @POST("register.php")
    fun doRegister(
        @Field("email") email: Editable,
        @Field("password") password: Editable
    ) : Call<Register>


    /**
     * Only the email is sent, so the server has to find the account from that address alone.
     */
    @FormUrlEncoded
    @POST("forgot_password_v2.php")
    fun doForgot(
        @Field("email") email: String
    ) : Call<Register>


    /**
     * The old and new passwords go in one form alongside user_id and uuid.
     */
    @FormUrlEncoded
    @POST("change_password.php")
    fun doChangePwd(
        @Field("old_password") oldPassword: String,
        @Field("new_password") newPassword: String,
        @Field("user_id") uid: String,
        @Field("uuid") uuidd: String
    ) : Call<Register>


    /**
     * profileImage may be null, and Retrofit skips null parts, so the name can be updated without
     * uploading a new image.
     */
    @Multipart
    @POST("edit_profile.php")
    fun doEditProfile(
        @Part("user_id") u_id: RequestBody,
        @Part("uuid") uuid: RequestBody,
        @Part("user_name") u_name: RequestBody,
        @Part profileImage: MultipartBody.Part?
    ) : Call<EditProfile>


    /**
     * Retrofit leaves null field values out of the form body, so a null user_id or uuid is simply
     * not sent.
     */
    @FormUrlEncoded
    @POST("user_image_list.php")
    fun doMyList(
        @Field("user_id") user_id: String?,
        @Field("uuid") uuid: String?,
    ) : Call<MyImgList>


    /**
     * The category_id string goes to the server unchanged.
     */
    @FormUrlEncoded
    @POST("townhall_images.php")
    fun doTownHallImg(
        @Field("category_id") cat_id: String
    ) : Call<LayoutModel>

    /**
     * The favourites list is requested per user, and null ids are left out of the form.
     */
    @FormUrlEncoded
    @POST("favourite_image.php")
    fun doFavrit(
        @Field("user_id") user_id: String?,
        @Field("uuid") uuid: String?
    ) : Call<FavModel>


    /**
     * This is the only GET here, and it sends no parameters.
     */
    @GET("coc_types.php")
    fun doCocType() : Call<CocType>


    /**
     * The flag is sent as given; BuilderBaseFragment passes "2".
     */
    @FormUrlEncoded
    @POST("coc_level_v2.php")
    fun doCocLavel(
        @Field("flag") flag: String?
    ) : Call<CocLavel>

    /**
     * Every paging and filter value is a required string except uuid, so callers must convert page
     * numbers and ids to text first.
     */
    @FormUrlEncoded
    @POST("community_list.php")
    fun doCommunityList(
        @Field("page_number") page_number: String,
        @Field("keyword") keyword: String,
        @Field("order") order: String,
        @Field("level_id") level_id: String,
        @Field("user_id") user_id: String,
        @Field("uuid") uuid: String?,
        @Field("type_id") type_id: String,
        @Field("flag") flag: String
    ) : Call<CommunityArray>



    /**
     * The server sees the names in the annotations, such as "discription", so renaming a Kotlin
     * parameter changes nothing on the wire but editing an annotation string does.
     */
    @Multipart
    @POST("community_add.php")
    fun doImgAdd(
        @Part("user_id") u_id: RequestBody,
        @Part("uuid") uuid: RequestBody,
        @Part("discription") discription: RequestBody,
        @Part("i_name") i_name: RequestBody,
        @Part("is_shared") is_shared: RequestBody,
        @Part("level_id") level_id: RequestBody,
        @Part("type_id") type_id: RequestBody,
        @Part image: MultipartBody.Part,
        @Part("url_path") url_path: RequestBody
    ) : Call<AddImg>


    /**
     * Sends the same parts as doImgAdd without is_shared and adds image_id. The image part is
     * required here too.
     */
    @Multipart
    @POST("edit_image.php")
    fun doImgEdit(
        @Part("user_id") id: RequestBody,
        @Part("uuid") uuid: RequestBody,
        @Part("discription") discription: RequestBody,
        @Part("i_name") name: RequestBody,
        @Part("level_id") levelid: RequestBody,
        @Part("type_id") typeid: RequestBody,
        @Part image: MultipartBody.Part,
        @Part("image_id") ImgId: RequestBody,
        @Part("url_path") url_path: RequestBody
    ) : Call<AddImg>



    /**
     * A null image_id, user_id or uuid is left out of the form.
     */
    @FormUrlEncoded
    @POST("image_detail.php")
    fun doMyImg(
        @Field("image_id") image_id: String?,
        @Field("user_id") user_id: String?,
        @Field("uuid") uuid: String?
    ) : Call<ImgDetail>


    /**
     * image_id is required, while the user fields may be null and are then omitted.
     */
    @FormUrlEncoded
    @POST("delete_image.php")
    fun doImgDelet(
        @Field("user_id") user_id: String?,
        @Field("uuid") uuid: String?,
        @Field("image_id") image_id: String
    ) : Call<DeleteImg>



    /**
     * The report reply is parsed with the AddLike model, and no uuid is sent.
     */
    @FormUrlEncoded
    @POST("report_image.php")
    fun doAddReport(
        @Field("image_id") image_id: String?,
        @Field("user_id") user_id: String
    ) : Call<AddLike>


    /**
     * The like value is sent as a string, and the server interprets it.
     */
    @FormUrlEncoded
    @POST("add_like.php")
    fun doAddLike(
        @Field("image_id") image_id: String?,
        @Field("user_id") user_id: String?,
        @Field("like") like: String
    ) : Call<AddLike>



    }
