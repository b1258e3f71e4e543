package com.prirovan.depo.ui

import androidx.compose.runtime.Composable

// Account, change password, users and audit screens: filled in by the account issue.
@Composable fun AccountScreen(vm: Vm) = Top("Hesap", vm)
@Composable fun ChangePwScreen(vm: Vm) = Top("Şifre değiştir", vm)
@Composable fun UsersScreen(vm: Vm) = Top("Kullanıcılar", vm)
@Composable fun AuditScreen(vm: Vm) = Top("Kayıtlar", vm)
