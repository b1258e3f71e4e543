package com.prirovan.depo.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Key
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prirovan.depo.net.Api
import com.prirovan.depo.net.ApiException
import com.prirovan.depo.net.AuditRow
import com.prirovan.depo.net.Branch
import com.prirovan.depo.net.BranchReq
import com.prirovan.depo.net.EditUserReq
import com.prirovan.depo.net.InviteInfo
import com.prirovan.depo.net.NewUserReq
import com.prirovan.depo.net.ROLES
import com.prirovan.depo.net.Session
import com.prirovan.depo.net.Status
import com.prirovan.depo.net.User
import com.prirovan.depo.net.roleName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sunucu işi: sürerken busy açık, ApiException mesajı err'e yazılır. */
private suspend fun busyRun(busy: MutableState<Boolean>, err: MutableState<String?>, block: suspend () -> Unit) {
    busy.value = true; err.value = null
    try { block() } catch (e: ApiException) { err.value = e.message }
    busy.value = false
}

private fun CoroutineScope.act(busy: MutableState<Boolean>, err: MutableState<String?>, block: suspend () -> Unit) =
    launch { busyRun(busy, err, block) }

@Composable
private fun ErrText(err: MutableState<String?>) =
    err.value?.let { Text(it, Modifier.padding(vertical = 8.dp), style = T.bodyB.copy(color = C.red)) }

/** Şifre alanı; göz simgesi gösterir / gizler. */
@Composable
private fun PasswordField(pw: MutableState<String>, label: String) {
    var show by remember { mutableStateOf(false) }
    Field(pw.value, { pw.value = it }, label, capitalize = false, hidden = !show,
        supporting = { IconButton({ show = !show }) { PasswordVisibilityIcon(show) } })
}

@Composable
private fun Plain(value: MutableState<String>, label: String) =
    Field(value.value, { value.value = it }, label, capitalize = false)

/** Hesap: oturum kapalıyken sunucu, ilk kurulum, giriş ya da davet; açıkken kim olduğu ve yönetim. */
@Composable
fun AccountScreen(vm: Vm) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val user = Session.user
    Column(Modifier.fillMaxSize()) {
        Top("Hesap", vm)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            if (user == null) SignedOut(scope, busy, err) else SignedIn(vm, user, scope, busy, err)
            ErrText(err)
        }
    }
    // A user whose password an admin set must choose a new one first.
    LaunchedEffect(user?.mustChange) { if (user?.mustChange == true) vm.go(Scr.ChangePw) }
}

@Composable
private fun SignedOut(scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>) {
    val url = remember { mutableStateOf(Session.server) }
    var checked by remember { mutableIntStateOf(0) }
    var status by remember { mutableStateOf<Status?>(null) }
    // Only ApiException is caught: a cancelled read must not overwrite a newer answer.
    LaunchedEffect(Session.server, checked) { status = try { seen(Api.status()) } catch (e: ApiException) { null } }
    Section("Sunucu")
    Field(url.value, { url.value = it }, "Sunucu adresi", capitalize = false)
    Btn("Bağlan", Modifier.fillMaxWidth(), Icons.Rounded.Link, 1, !busy.value) {
        scope.launch { checkServer({ checked++ }, busy, err, url) }
    }
    val invite = Session.invite
    when {
        invite != null -> InviteForm(invite, scope, busy, err)
        status?.needsSetup == true -> {
            Section("İlk kurulum")
            val company = remember { mutableStateOf("") }; val branch = remember { mutableStateOf("Merkez") }
            val series = remember { mutableStateOf("") }; val name = remember { mutableStateOf("") }
            val uname = remember { mutableStateOf("") }; val pw = remember { mutableStateOf("") }
            Plain(company, "Firma adı"); Plain(branch, "İlk şube")
            Field(series.value, { series.value = it.uppercase().filter(Char::isLetterOrDigit).take(3) }, "Belge serisi (3 harf)", capitalize = false)
            Plain(name, "Adın soyadın"); Plain(uname, "Kullanıcı adı"); PasswordField(pw, "Şifre")
            Btn("Kurulumu tamamla", Modifier.fillMaxWidth(), Icons.Rounded.Check, enabled = !busy.value &&
                listOf(company, branch, series, name, uname, pw).all { it.value.isNotBlank() }) {
                scope.launch { setupAccount(busy, err, company, branch, series, name, uname, pw) }
            }
        }
        else -> {
            Section("Giriş")
            val uname = remember { mutableStateOf("") }; val pw = remember { mutableStateOf("") }
            Plain(uname, "Kullanıcı adı"); PasswordField(pw, "Şifre")
            Btn("Giriş yap", Modifier.fillMaxWidth(), enabled = !busy.value && uname.value.isNotBlank() && pw.value.isNotEmpty()) {
                scope.launch { submitLogin(busy, err, uname, pw) }
            }
        }
    }
}

/** Davet linkiyle gelen: kim olduğunu gösterir, yeni şifreyle giriş yapar. */
@Composable
private fun InviteForm(invite: String, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>) {
    var info by remember { mutableStateOf<InviteInfo?>(null) }
    LaunchedEffect(invite) { busyRun(busy, err) { info = Api.inviteInfo(invite) } }
    val pw = remember { mutableStateOf("") }
    Section("Davet")
    info?.let { i ->
        CardBox(Modifier.padding(bottom = 10.dp)) { Text(i.name, style = T.bodyB); InviteInfoRows(i) }
        PasswordField(pw, if (i.reset) "Yeni şifren" else "Şifre belirle")
        Btn("Şifreyi kaydet ve gir", Modifier.fillMaxWidth(), Icons.Rounded.Check, enabled = !busy.value && pw.value.isNotEmpty()) {
            scope.launch { submitInvite(invite, busy, err, pw) }
        }
    }
    Btn("Daveti bırak", Modifier.fillMaxWidth().padding(top = 8.dp), variant = 1) { Session.invite = null; err.value = null }
}

@Composable
private fun SignedIn(vm: Vm, u: User, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>) {
    LaunchedEffect(Unit) { busyRun(busy, err) { Session.refreshed(Api.me()) } }
    Section(u.name)
    CardBox {
        KV("Kullanıcı adı", u.username, mono = true)
        KV("Rol", roleName(u.role))
        KV("Firma", Session.company.ifBlank { "—" })
        KV("Şube", u.branchName ?: "—")
        KV("Sunucu", Session.server)
    }
    Spacer(Modifier.height(12.dp))
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Btn("Şifre değiştir", Modifier.fillMaxWidth(), Icons.Rounded.Key, 1) { vm.go(Scr.ChangePw) }
        if (u.isAdmin) {
            Btn("Kullanıcılar ve şubeler", Modifier.fillMaxWidth(), Icons.Rounded.People, 1) { vm.go(Scr.Users) }
            Btn("Kayıtlar", Modifier.fillMaxWidth(), Icons.Rounded.History, 1) { vm.go(Scr.Audit) }
        }
        Btn("Çıkış yap", Modifier.fillMaxWidth(), Icons.AutoMirrored.Rounded.Logout, 2, !busy.value) { scope.launch { signOut() } }
    }
}

@Composable
fun ChangePwScreen(vm: Vm) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val old = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        Top("Şifre değiştir", vm)
        Column(Modifier.padding(16.dp)) {
            if (Session.user?.mustChange == true)
                Text("Şifren yönetici tarafından belirlendi; devam etmeden yenisini seç.", Modifier.padding(bottom = 10.dp), style = T.small)
            PasswordField(old, "Şu anki şifre")
            PasswordField(pw, "Yeni şifre")
            Btn("Şifreyi değiştir", Modifier.fillMaxWidth(), Icons.Rounded.Check, enabled = !busy.value && old.value.isNotEmpty() && pw.value.isNotEmpty()) {
                scope.launch { submitPasswordChange({ vm.toast = "Şifre değişti"; vm.back() }, busy, err, old, pw) }
            }
            ErrText(err)
        }
    }
}

/** Yönetici: firma adı, kullanıcılar (ekle, düzenle, şifre, davet, oturumları kapat) ve şubeler. */
@Composable
fun UsersScreen(vm: Vm) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    var users by remember { mutableStateOf<List<User>>(emptyList()) }
    var reload by remember { mutableIntStateOf(0) }
    var edit by remember { mutableStateOf<User?>(null) }
    var adding by remember { mutableStateOf(false) }
    var branch by remember { mutableStateOf<Branch?>(null) }
    val company = remember { mutableStateOf(Session.company) }
    LaunchedEffect(reload) { busyRun(busy, err) { users = Api.users(); Session.refreshed(Api.me()) } }
    Column(Modifier.fillMaxSize()) {
        Top("Kullanıcılar", vm) { IconButton({ adding = true }) { Icon(Icons.Rounded.PersonAdd, "Kullanıcı ekle", tint = C.teal) } }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            ErrText(err)
            Section("Firma")
            Plain(company, "Firma adı")
            Btn("Firma adını kaydet", Modifier.fillMaxWidth(), Icons.Rounded.Check, 1, !busy.value && company.value.isNotBlank()) {
                scope.act(busy, err) { Api.saveCompany(company.value.trim()); Session.company = company.value.trim(); vm.toast = "Kaydedildi" }
            }
            Section("Kullanıcılar (${users.size})")
            users.forEach { u ->
                CardBox(Modifier.padding(bottom = 8.dp), { edit = u }, 14.dp) {
                    Text(u.name, style = T.bodyB)
                    Text("${u.username} · ${roleName(u.role)} · ${u.branchName ?: "şube yok"}", style = T.small)
                    Text(listOfNotNull(if (u.active) "Aktif" else "Pasif", u.lastLogin?.let { "son giriş $it" },
                        "${u.activeSessions} oturum", if (u.invitePending) "davet bekliyor" else null).joinToString(" · "), style = T.small)
                }
            }
            Section("Şubeler")
            Session.branches.forEach { b ->
                CardBox(Modifier.padding(bottom = 8.dp), { branch = b }, 14.dp) {
                    Text(b.name, style = T.bodyB)
                    Text("Seri ${b.series}" + if (b.active) "" else " · Pasif", style = T.small)
                }
            }
            Btn("Şube ekle", Modifier.fillMaxWidth().padding(bottom = 30.dp), variant = 1) { branch = Branch(0, "", "", true) }
        }
    }
    edit?.let { u -> UserSheet(u, scope, busy, err, { reload++ }) { edit = null } }
    if (adding) NewUserSheet(scope, busy, err, { reload++ }) { adding = false }
    branch?.let { b -> BranchSheet(b, scope, busy, err) { branch = null } }
}

@Composable
private fun RoleBranchChips(role: MutableState<String>, branchId: MutableState<Int?>) {
    Text("Rol", Modifier.padding(start = 4.dp, bottom = 6.dp), style = T.small)
    Row(Modifier.padding(bottom = 10.dp), Arrangement.spacedBy(8.dp)) { ROLES.forEach { r -> Chip(roleName(r), role.value == r) { role.value = r } } }
    Text("Şube", Modifier.padding(start = 4.dp, bottom = 6.dp), style = T.small)
    FlowRow(Modifier.padding(bottom = 10.dp), Arrangement.spacedBy(8.dp), Arrangement.spacedBy(8.dp)) {
        Chip("Yok", branchId.value == null) { branchId.value = null }
        Session.branches.forEach { b -> Chip(b.name, branchId.value == b.id) { branchId.value = b.id } }
    }
}

@Composable
private fun UserSheet(u: User, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>,
                      changed: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val role = remember { mutableStateOf(u.role) }
    val branchId = remember { mutableStateOf(u.branchId) }
    var active by remember { mutableStateOf(u.active) }
    val pw = remember { mutableStateOf("") }
    var link by remember { mutableStateOf<String?>(null) }
    Sheet(u.name, onClose, bottom = {
        Btn("Kaydet", Modifier.weight(1f), Icons.Rounded.Check, enabled = !busy.value) {
            scope.act(busy, err) {
                Api.editUser(u.id, EditUserReq(role = role.value, branchId = branchId.value, active = active))
                changed(); onClose()
            }
        }
    }) {
        ErrText(err)
        RoleBranchChips(role, branchId)
        Row(Modifier.padding(bottom = 10.dp), Arrangement.spacedBy(8.dp)) {
            Chip("Aktif", active) { active = true }; Chip("Pasif", !active, C.red) { active = false }
        }
        Section("Şifre")
        PasswordField(pw, "Yeni şifre (ilk girişte değiştirilir)")
        Btn("Şifreyi sıfırla", Modifier.fillMaxWidth(), Icons.Rounded.Key, 1, !busy.value && pw.value.isNotEmpty()) {
            scope.act(busy, err) { Api.resetPassword(u.id, pw.value); pw.value = ""; changed() }
        }
        Spacer(Modifier.height(8.dp))
        Btn("Davet linki oluştur", Modifier.fillMaxWidth(), Icons.Rounded.Link, 1, !busy.value) {
            scope.act(busy, err) { link = Api.invite(u.id).url; changed() }
        }
        link?.let { url ->
            Text(url, Modifier.padding(vertical = 8.dp), style = T.bodyB.copy(color = C.teal))
            Btn("Linki paylaş", Modifier.fillMaxWidth(), Icons.Rounded.Share, 1) {
                runCatching {
                    ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, url), u.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Btn("Tüm cihazlardan çıkar", Modifier.fillMaxWidth(), Icons.AutoMirrored.Rounded.Logout, 2, !busy.value) {
            scope.act(busy, err) { Api.logoutAll(u.id); changed() }
        }
    }
}

@Composable
private fun NewUserSheet(scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>,
                         changed: () -> Unit, onClose: () -> Unit) {
    val name = remember { mutableStateOf("") }
    val uname = remember { mutableStateOf("") }
    val role = remember { mutableStateOf(ROLES[1]) }
    val branchId = remember { mutableStateOf(Session.branches.firstOrNull()?.id) }
    val pw = remember { mutableStateOf("") }
    Sheet("Yeni kullanıcı", onClose, bottom = {
        Btn("Ekle", Modifier.weight(1f), Icons.Rounded.Check, enabled = !busy.value && name.value.isNotBlank() && uname.value.isNotBlank()) {
            scope.act(busy, err) {
                Api.addUser(NewUserReq(name.value.trim(), uname.value.trim(), role.value, branchId.value, pw.value.ifBlank { null }))
                changed(); onClose()
            }
        }
    }) {
        ErrText(err)
        Field(name.value, { name.value = it }, "Ad soyad")
        Plain(uname, "Kullanıcı adı")
        RoleBranchChips(role, branchId)
        PasswordField(pw, "Şifre (boş bırakırsan davet linki gönder)")
    }
}

@Composable
private fun BranchSheet(b: Branch, scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String?>, onClose: () -> Unit) {
    val name = remember { mutableStateOf(b.name) }
    val series = remember { mutableStateOf(b.series) }
    var active by remember { mutableStateOf(b.active) }
    Sheet(if (b.id == 0) "Yeni şube" else b.name, onClose, bottom = {
        Btn("Kaydet", Modifier.weight(1f), Icons.Rounded.Check, enabled = !busy.value && name.value.isNotBlank() && series.value.isNotBlank()) {
            scope.act(busy, err) {
                Session.branches = Api.saveBranch(b.id.takeIf { it != 0 }, BranchReq(name.value.trim(), series.value, active))
                onClose()
            }
        }
    }) {
        ErrText(err)
        Field(name.value, { name.value = it }, "Şube adı")
        Field(series.value, { series.value = it.uppercase().filter(Char::isLetterOrDigit).take(3) }, "Belge serisi (3 harf)", capitalize = false)
        if (b.id != 0) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { Chip("Aktif", active) { active = true }; Chip("Pasif", !active, C.red) { active = false } }
    }
}

/** Yönetici: kim ne yaptı, en yeni üstte; düğme bir önceki sayfayı getirir. */
@Composable
fun AuditScreen(vm: Vm) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val rows = remember { mutableStateListOf<AuditRow>() }
    var end by remember { mutableStateOf(false) }
    suspend fun more() { val page = Api.audit(rows.lastOrNull()?.id); if (page.isEmpty()) end = true; rows += page }
    LaunchedEffect(Unit) { busyRun(busy, err) { more() } }
    Column(Modifier.fillMaxSize()) {
        Top("Kayıtlar", vm)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            item { ErrText(err) }
            items(rows, key = { it.id }) { r ->
                CardBox(Modifier.padding(bottom = 8.dp), padding = 12.dp) {
                    Row { Text(r.action, Modifier.weight(1f), style = T.bodyB); Text(r.at, style = T.small) }
                    Text(listOfNotNull(r.user, r.detail.ifBlank { null }).joinToString(" · "), style = T.small)
                }
            }
            if (end && rows.isEmpty()) item { Empty("Kayıt yok.") }
            if (!end) item {
                Btn("Daha eski kayıtlar", Modifier.fillMaxWidth(), variant = 1, enabled = !busy.value) { scope.act(busy, err) { more() } }
            }
        }
    }
}
