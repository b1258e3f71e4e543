package com.prirovan.depo.ui
