/*
 * Declares the IM requests as annotated methods that each return an Observable of the response
 * bean. Every SmartUri pairs srvId 301 with its own signIn and signOut numbers.
 */
package com.yy.mobile.plugin.dreamerim.core.im

import com.yy.core.im.bean.ImUserInfoBean
import com.yy.core.im.bean.IntimacyConfigBean
import com.yy.core.im.bean.UnReadBean
import com.yy.core.room.protocol.BaseEntity
import com.yy.core.yyp.smart.anotation.SmartJson
import com.yy.core.yyp.smart.anotation.SmartParam
import com.yy.core.yyp.smart.anotation.SmartUri

import io.reactivex.Observable

interface IImService {

    @SmartUri(srvId = 301, signIn = 299, signOut = 300)
    fun getIntimacyConfig(): Observable<IntimacyConfigBean>

    @SmartUri(srvId = 301, signIn = 217, signOut = 218)
    fun getUserInfo(@SmartJson info: String): Observable<ImUserInfoBean>

    @SmartUri(srvId = 301, signIn = 221, signOut = 222)
    fun getUnReadCount(): Observable<UnReadBean>

    @SmartUri(srvId = 301, signIn = 223, signOut = 224)
    fun queryEntity(@SmartJson uids: String): Observable<BaseEntity>

    /**
     * Unlike the other requests, this one sends two named parameters, uid and blackUid.
     */
    @SmartUri(srvId = 301, signIn = 211, signOut = 212)
    fun updateBlacklist(@SmartParam(name = "uid") uid: Long, @SmartParam(name = "blackUid") blackUid: Long): Observable<BaseEntity>
}
