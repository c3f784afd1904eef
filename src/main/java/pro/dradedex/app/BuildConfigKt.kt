package pro.dradedex.app
